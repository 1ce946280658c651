// Stands in for the app's backend (config plist, OAuth token endpoint, REST resources, SQLite
// export), which cannot be had here. The app reaches it through the JVM setting
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; requests are routed by path, whatever host they name.
package stub.backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    /** Host names the app knows; the proxy setting brings them back here. */
    static final String BASE = "http://api.scaleapp.example:8080/ba/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An answer: status, exact Content-Type (JSON is "application/json" without charset), body. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error answered with the JSON body {"error":…[,"error_description":…]}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient JsonObject body;

        Fail(int status, String error) {
            this(status, error, null);
        }

        Fail(int status, String error, String description) {
            super(error, null, false, false);
            this.status = status;
            this.body = obj("error", error, "error_description", description);
        }
    }

    /** A JSON object from name, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private final State state = new State();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** args: [port], default 8080. */
    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String host = b.server.getAddress().getAddress().getHostAddress();
        System.out.println("Backend stand-in on " + host + ":" + b.port() + "; run the app with -Dhttp.proxyHost=" + host + " -Dhttp.proxyPort=" + b.port());
        Thread.currentThread().join();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The temporary password set by forget_password (null if none), which is otherwise only logged. */
    public String temporaryPassword(String email) {
        return state.temporaryPassword(email);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(); // the URI may be absolute
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object o = route(method, path == null ? "/" : path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            r = o instanceof Reply x ? x : Reply.json(200, (JsonElement) o);
        } catch (Fail f) {
            r = Reply.json(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Reply.json(500, new Fail(500, "server_error", e.toString()).body);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
        System.out.println(method + " " + path + " " + r.status());
    }

    /** A Reply, or a JsonElement answered with 200. */
    private Object route(String m, String path, String query, Headers h, String body) {
        if (path.endsWith("config.plist")) {
            need(m, "GET");
            String api = BASE + "api/";
            return new Reply(200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                    + "<key>configurations</key><dict><key>resourceEndpoint</key><string>" + api + "</string>"
                    + "<key>authorizationEndpoint</key><string>" + api + "auth</string>"
                    + "<key>revocationEndpoint</key><string>" + api + "token/revoke</string></dict></dict></plist>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/ba/files/")) {
            need(m, "GET");
            return state.file(decode(path.substring("/ba/files/".length())));
        }
        if (path.startsWith("/ba/exports/") && path.endsWith(".db")) {
            need(m, "GET");
            return new Reply(200, "application/octet-stream", state.exportFile(number(path.substring(12, path.length() - 3))));
        }
        if (!path.startsWith("/ba/api/")) throw new Fail(404, "No such resource: " + path);
        List<String> s = new ArrayList<>();
        for (String seg : path.substring("/ba/api/".length()).split("/")) {
            if (!seg.isEmpty()) s.add(decode(seg));
        }
        int n = s.size();
        String res = n == 0 ? "" : s.get(0), id = n > 1 ? s.get(1) : null, action = n > 2 ? s.get(2) : "";
        switch (n + " " + res + " " + action) {
            case "1 auth ": need(m, "POST"); return state.token(form(body));
            case "2 token ": if (id.equals("revoke")) { need(m, "POST"); return state.revoke(form(body)); } break;
            case "2 check_account_status ": need(m, "GET"); return state.accountStatus(id);
            case "1 ba_accounts ":
                if (m.equals("GET")) return state.findAccounts(form(query));
                need(m, "POST");
                return state.createAccount(json(body));
            case "3 ba_accounts forget_password": need(m, "GET"); return state.forgetPassword(id);
            case "3 ba_accounts reset_password": need(m, "PUT"); return state.resetPassword(id, json(body), state.tokenOwner(bearer(h)));
            case "2 ba_accounts ":
                if (m.equals("GET")) return state.account(owner(h), id);
                need(m, "PUT");
                return state.updateAccount(owner(h), id, json(body));
            case "1 ba_users ", "1 measurements ": need(m, "POST"); return state.putItem(owner(h), res, null, json(body));
            case "2 ba_users ", "2 measurements ":
                if (m.equals("DELETE")) return state.deleteItem(owner(h), res, id);
                need(m, "PUT");
                return state.putItem(owner(h), res, id, json(body));
            // The app exports an account right after signing it up, before it signs in, so the
            // export takes a token when one is sent and goes without one otherwise.
            case "2 export ": need(m, "GET"); return state.export(state.tokenOwner(bearer(h)), id);
            case "2 operations ": need(m, "GET"); return state.operation(state.tokenOwner(bearer(h)), number(id));
            default: break;
        }
        throw new Fail(404, "No such resource: " + path);
    }

    private static void need(String method, String wanted) {
        if (!method.equals(wanted)) throw new Fail(405, method + " is not allowed here.");
    }

    /** The account of a valid bearer token, else 401 so that the client refreshes its token. */
    private String owner(Headers h) {
        String owner = state.tokenOwner(bearer(h));
        if (owner == null) throw new Fail(401, "invalid_token", "Missing, unknown or expired access token.");
        return owner;
    }

    private static String bearer(Headers h) {
        String a = h.getFirst("Authorization");
        return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(404, "No such operation: " + s);
        }
    }

    private static JsonObject json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "The body must be a JSON object.");
        }
    }

    /** Percent-decoding of a path segment ('+' stays '+'). */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** name=value pairs of a form or query; in "username==x" the name is "username=". */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            while (i >= 0 && i + 1 < p.length() && p.charAt(i + 1) == '=') i++;
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            if (!p.isEmpty()) out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }
}
