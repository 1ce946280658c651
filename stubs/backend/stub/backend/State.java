// Stands in for the app's backend, which cannot be had here: the in-memory state (accounts,
// tokens, users, measurements, uploaded files, export operations) and the answers computed from it.
package stub.backend;

import com.google.gson.*;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.*;

import static stub.backend.Backend.obj;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Reply;

final class State {
    static final long EXPIRES_IN = 3600;

    static final class Account {
        JsonObject data;       // what the server shows: username, email, type, versioning, ...
        String password, temp; // temp: set by forget_password until reset_password
        final Map<String, JsonObject> users = new LinkedHashMap<>(), measurements = new LinkedHashMap<>();
    }

    private record Token(String email, String refresh, long expires) {}
    private record Operation(String email, String owner) {}
    private record File(String type, byte[] bytes) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> access = new HashMap<>();
    private final Map<String, String> refresh = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();
    private final Map<Long, Operation> operations = new HashMap<>();
    private long nextOperation = 1;

    synchronized JsonObject token(Map<String, String> form) {
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            Account a = accounts.get(key(form.get("username")));
            String pw = form.get("password");
            if (a == null) throw new Fail(400, "invalid_grant", "Unknown account.");
            if (a.temp != null && a.temp.equals(pw)) throw new Fail(400, "invalid_grant", "Stale credential.");
            if (!a.password.equals(pw)) throw new Fail(400, "invalid_grant", "Wrong username or password.");
            return issue(str(a.data, "email"), secret(16));
        }
        if ("refresh_token".equals(grant)) {
            String rt = form.get("refresh_token");
            String email = rt == null ? null : refresh.get(rt);
            if (email == null || !accounts.containsKey(key(email))) throw new Fail(400, "invalid_grant", "Unknown refresh token.");
            access.values().removeIf(t -> t.refresh().equals(rt)); // the old access token is forgotten
            return issue(email, rt);
        }
        throw new Fail(400, "unsupported_grant_type", "Grant type " + grant + " is not supported.");
    }

    private JsonObject issue(String email, String rt) {
        String at = secret(16);
        refresh.put(rt, email);
        access.put(at, new Token(email, rt, System.currentTimeMillis() + EXPIRES_IN * 1000));
        return obj("access_token", at, "token_type", "bearer", "expires_in", EXPIRES_IN, "refresh_token", rt, "id_token", secret(12));
    }

    synchronized JsonObject revoke(Map<String, String> form) {
        String t = form.get("token");
        if (t == null) throw new Fail(400, "invalid_request", "token is required.");
        access.remove(t);
        if (refresh.remove(t) != null) access.values().removeIf(x -> x.refresh().equals(t));
        return new JsonObject();
    }

    /** The e-mail of a valid access token, or null. */
    synchronized String tokenOwner(String at) {
        Token t = at == null ? null : access.get(at);
        boolean valid = t != null && t.expires() > System.currentTimeMillis() && accounts.containsKey(key(t.email()));
        return valid ? t.email() : null;
    }

    synchronized JsonObject accountStatus(String email) {
        Account a = accounts.get(key(email));
        return obj("status", a == null ? 2 : a.temp == null ? 0 : 1);
    }

    /** Count query: every parameter named username, or username + operator suffix, must equal the e-mail. */
    synchronized JsonArray findAccounts(Map<String, String> params) {
        JsonArray out = new JsonArray();
        for (Account a : accounts.values()) {
            String email = key(str(a.data, "email"));
            if (params.entrySet().stream().allMatch(p -> !fieldPrefix(p.getKey(), "username") || key(p.getValue()).equals(email))) {
                out.add(a.data.deepCopy());
            }
        }
        return out;
    }

    synchronized JsonObject createAccount(JsonObject b) {
        String user = str(b, "username"), pw = str(b, "password");
        if (user == null || user.isEmpty() || pw == null || pw.isEmpty()) throw new Fail(400, "username and password are required.");
        // 41 characters around the e-mail: CreateID cuts length-43-len(email) .. length-2 of the message
        if (accounts.containsKey(key(user))) throw new Fail(409, "The username \"" + user + "\" has already been taken.");
        JsonElement sign = b.has("sign_up_for_email") ? b.get("sign_up_for_email") : b.get("signup_for_email");
        Account a = new Account();
        a.password = pw;
        a.data = obj("username", user, "email", user, "type", str(b, "type") != null ? str(b, "type") : "u",
                "versioning", num(b, "versioning") == null ? 0 : num(b, "versioning").longValue(),
                "sign_up_for_email", sign == null ? false : sign, "merchant_link", str(b, "merchant_link"),
                "role", b.has("role") ? b.get("role") : 2, "modified_date", System.currentTimeMillis());
        accounts.put(key(user), a);
        return a.data.deepCopy();
    }

    synchronized JsonObject forgetPassword(String email) {
        Account a = registered(email);
        a.temp = secret(4);
        System.out.println("forget_password: temporary password for " + email + " is " + a.temp);
        return accountStatus(email);
    }

    synchronized String temporaryPassword(String email) {
        Account a = accounts.get(key(email));
        return a == null ? null : a.temp;
    }

    /** old, when sent, must be the password or the temporary one; without old, the account must be in status 1 or the token its own. */
    synchronized JsonObject resetPassword(String email, JsonObject b, String tokenOwner) {
        Account a = registered(email);
        String np = b.get("new") instanceof JsonObject n ? str(n, "password") : null;
        if (np == null || np.isEmpty()) throw new Fail(400, "new password is required.");
        String op = b.get("old") instanceof JsonObject o ? str(o, "password") : null;
        boolean ok = b.has("old") ? op != null && (op.equals(a.password) || op.equals(a.temp)) : a.temp != null || key(email).equals(key(tokenOwner));
        if (!ok) throw new Fail(400, "incorrect old password");
        a.password = np;
        a.temp = null;
        a.data.addProperty("modified_date", System.currentTimeMillis());
        return a.data.deepCopy();
    }

    synchronized JsonObject account(String owner, String email) {
        return own(owner, email).data.deepCopy();
    }

    /** Merges the fields sent; a key "<numeric field><operand>" (versioning+, versioning[inc]) adds to that field. */
    synchronized JsonObject updateAccount(String owner, String email, JsonObject b) {
        JsonObject d = own(owner, email).data;
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            String k = e.getKey(), field = null;
            if (k.equals("username") || k.equals("email") || k.equals("password")) continue;
            for (Map.Entry<String, JsonElement> f : d.entrySet()) {
                boolean numeric = f.getValue() instanceof JsonPrimitive p && p.isNumber();
                if (numeric && k.length() > f.getKey().length() && fieldPrefix(k, f.getKey())) field = f.getKey();
            }
            if (field != null && num(b, k) == null) throw new Fail(400, k + " needs a number.");
            d.add(field == null ? k : field, field == null ? e.getValue() : new JsonPrimitive(num(d, field).add(num(b, k))));
        }
        if (!b.has("modified_date")) d.addProperty("modified_date", System.currentTimeMillis());
        return d.deepCopy();
    }

    /** POST (id null: the body's id, else a new UUID; replaces) or PUT (merges into id). */
    synchronized JsonObject putItem(String owner, String kind, String id, JsonObject b) {
        Map<String, JsonObject> items = items(owner, kind);
        String idField = kind.equals("ba_users") ? "ba_user_id" : "measurement_id";
        JsonObject o = id != null && items.containsKey(id) ? items.get(id) : new JsonObject();
        id = id != null ? id : str(b, idField) != null && !str(b, idField).isEmpty() ? str(b, idField) : UUID.randomUUID().toString();
        b.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.addProperty(idField, id);
        if (kind.equals("ba_users")) {
            o.addProperty("ba_account", owner);
            if (o.has("profile_pic")) o.add("profile_pic", picture(o.get("profile_pic")));
        }
        if (!b.has("last_modifield_date")) o.addProperty("last_modifield_date", System.currentTimeMillis());
        items.put(id, o);
        return o.deepCopy();
    }

    synchronized JsonObject deleteItem(String owner, String kind, String id) {
        JsonObject o = items(owner, kind).remove(id);
        return o == null ? new JsonObject() : o;
    }

    /** File data, {"content_type":…,"data":<base64>} or "data:<mime>;base64,<b64>", is kept and replaced by its URL. */
    private JsonElement picture(JsonElement p) {
        String type = null, data = null, s = p.isJsonPrimitive() ? p.getAsString() : "";
        if (p instanceof JsonObject o) {
            type = str(o, "content_type");
            data = str(o, "data");
            if (data == null) throw new Fail(400, "profile_pic needs data (base64).");
        } else if (s.startsWith("data:") && s.contains(";base64,")) {
            type = s.substring(5, s.indexOf(';'));
            data = s.substring(s.indexOf(";base64,") + 8);
        }
        if (data == null) return p; // a URL or a name is kept as it is
        type = type == null || type.isEmpty() ? "application/octet-stream" : type;
        String name = UUID.randomUUID()
                + switch (type) { case "image/png" -> ".png"; case "image/jpeg" -> ".jpg"; case "image/gif" -> ".gif"; default -> ""; };
        try {
            files.put(name, new File(type, Base64.getMimeDecoder().decode(data)));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "profile_pic data is not base64.");
        }
        return new JsonPrimitive(Backend.BASE + "files/" + name);
    }

    synchronized Reply file(String name) {
        File f = files.get(name);
        if (f == null) throw new Fail(404, "No such file: " + name);
        return new Reply(200, f.type(), f.bytes());
    }

    /** Export: the file is built when it is fetched, so an operation is finished once it exists. */
    synchronized JsonObject export(String owner, String email) {
        if (owner == null) owner = email;
        own(owner, email);
        long n = nextOperation++;
        operations.put(n, new Operation(key(email), key(owner)));
        return obj("status", 1, "operation_id", n);
    }

    synchronized JsonObject operation(String owner, long n) {
        Operation op = operations.get(n);
        if (op == null || owner != null && !op.owner().equals(key(owner))) throw new Fail(404, "No such operation: " + n);
        return obj("status", 4, "target", Backend.BASE + "exports/" + n + ".db", "operation_id", n);
    }

    synchronized byte[] exportFile(long n) {
        Operation op = operations.get(n);
        Account a = op == null ? null : accounts.get(op.email());
        if (a == null) throw new Fail(404, "No such export: " + n);
        return ExportDb.build(a);
    }

    /** Login cuts the last 19+len(email) characters before the closing "} of this message. */
    private Account registered(String email) {
        Account a = accounts.get(key(email));
        if (a == null) throw new Fail(404, email + " is not registered.");
        return a;
    }

    private Account own(String owner, String email) {
        Account a = registered(email);
        if (!key(owner).equals(key(email))) throw new Fail(403, "The token does not belong to " + email + ".");
        return a;
    }

    private Map<String, JsonObject> items(String owner, String kind) {
        Account a = registered(owner);
        return kind.equals("ba_users") ? a.users : a.measurements;
    }

    /** name is field, or field followed by a non-identifier suffix ("[eq]", "=", ".eq", "+"). */
    private static boolean fieldPrefix(String name, String field) {
        return name.startsWith(field) && (name.length() == field.length() || !Character.isJavaIdentifierPart(name.charAt(field.length())));
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static BigDecimal num(JsonObject o, String k) {
        try {
            String s = str(o, k);
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
