// Stands in for the app's backend, which cannot be had here: builds the account export, an SQLite
// file in the app's own ORMLite tables (com.veldenia.Object: LoginAccount, User, Reading,
// OfflineLog) with the column types ORMLite 4.48 gives them on Android.
package stub.backend;

import com.google.gson.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import org.sqlite.SQLiteDataSource;

final class ExportDb {
    // After `Id` INTEGER PRIMARY KEY AUTOINCREMENT: column:json key:type, where S = VARCHAR,
    // L = BIGINT, F = FLOAT, I = INTEGER (int and foreign ids), and ! = NOT NULL.
    private static final String ACCOUNT = "Password:password:S SignUpForEmail:sign_up_for_email:S Email:email:S "
            + "MerchantLink:merchant_link:S Type:type:S Versioning:versioning:I! ModifiedDate:modified_date:L";
    private static final String USER = "Picture:profile_pic:S FirstName:first_name:S LastName:last_name:S "
            + "Gender:gender:S Birthday:birthday:L Height:height:F TargetWeight:target_weight:F TargetDate:target_date:L "
            + "AthleteMode:athlete_mode:S StackMobId:ba_user_id:S ModifiedDate:last_modifield_date:L AccountId:account:I!";
    private static final String READING = "UserId:user:I! Weight:weight:F BodyFat:fat:F TBW:tbw:F BMI:bmi:F "
            + "BMIDescription:bmi_description:S OptionalNote:note:S MeasuringTime:measuring_time:L! Muscle:muscle:F "
            + "Bone:bone:F StackMobId:measurement_id:S! ModifiedDate:last_modifield_date:L!";
    private static final String OFFLINE_LOG = "Action:action:I Table_name:table_name:S ObjectId:object_id:I "
            + "ModifiedDate:modified_date:S! StackMobId:stackmob_id:S";

    static byte[] build(State.Account a) {
        Path file = null;
        try {
            file = Files.createTempFile("ba-export", ".db");
            SQLiteDataSource ds = new SQLiteDataSource();
            ds.setUrl("jdbc:sqlite:" + file);
            try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
                s.execute("CREATE TABLE android_metadata (locale TEXT)");
                s.execute("INSERT INTO android_metadata VALUES ('en_US')");
                for (String t : new String[] {"LoginAccount:" + ACCOUNT, "User:" + USER, "Reading:" + READING, "OfflineLog:" + OFFLINE_LOG}) {
                    s.execute(create(t.substring(0, t.indexOf(':')), t.substring(t.indexOf(':') + 1)));
                }
                fill(c, a);
            }
            return Files.readAllBytes(file);
        } catch (Exception e) {
            throw new IllegalStateException("export failed", e);
        } finally {
            if (file != null) file.toFile().delete();
        }
    }

    private static String create(String table, String spec) {
        StringBuilder sb = new StringBuilder("CREATE TABLE `" + table + "` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT ");
        for (String col : spec.split(" ")) {
            String[] p = col.split(":");
            String type = switch (p[2].charAt(0)) { case 'S' -> "VARCHAR"; case 'L' -> "BIGINT"; case 'F' -> "FLOAT"; default -> "INTEGER"; };
            sb.append(", `").append(p[0]).append("` ").append(type).append(p[2].endsWith("!") ? " NOT NULL " : " ");
        }
        return sb.append(")").toString();
    }

    private static void fill(Connection c, State.Account a) throws Exception {
        JsonObject acc = a.data.deepCopy();
        acc.addProperty("password", a.password);
        long account = insert(c, "LoginAccount", ACCOUNT, acc);
        Map<String, Long> users = new HashMap<>();
        for (JsonObject u : a.users.values()) {
            JsonObject row = u.deepCopy();
            JsonElement mode = u.get("athlete_mode");
            if (mode != null && mode.isJsonPrimitive() && mode.getAsJsonPrimitive().isBoolean()) {
                row.addProperty("athlete_mode", mode.getAsBoolean() ? "ON" : "OFF");
            }
            row.addProperty("account", account);
            users.put(id(State.str(u, "ba_user_id")), insert(c, "User", USER, row));
        }
        long now = System.currentTimeMillis();
        for (JsonObject m : a.measurements.values()) {
            Long user = users.get(id(State.str(m, "ba_user")));
            if (user == null) continue; // Reading.UserId is NOT NULL: a measurement without a known user is left out
            JsonObject row = m.deepCopy();
            row.addProperty("user", user);
            if (State.num(m, "last_modifield_date") == null) row.addProperty("last_modifield_date", now);
            if (State.num(m, "measuring_time") == null) row.add("measuring_time", row.get("last_modifield_date"));
            insert(c, "Reading", READING, row);
        }
    }

    private static long insert(Connection c, String table, String spec, JsonObject o) throws Exception {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String col : spec.split(" ")) {
            String[] p = col.split(":");
            Number n = State.num(o, p[1]);
            cols.add(p[0]);
            values.add(p[2].startsWith("S") ? State.str(o, p[1])
                    : n == null ? null : p[2].startsWith("F") ? (Object) n.doubleValue() : (Object) n.longValue());
        }
        String sql = "INSERT INTO `" + table + "` (`" + String.join("`, `", cols) + "`) VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
        try (PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.size(); i++) p.setObject(i + 1, values.get(i));
            p.executeUpdate();
            try (ResultSet k = p.getGeneratedKeys()) {
                k.next();
                return k.getLong(1);
            }
        }
    }

    /** Remote ids compare without dashes and case (the app turns 32-hex ids into dashed form). */
    private static String id(String s) {
        return s == null ? "" : s.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
