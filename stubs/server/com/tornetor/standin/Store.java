// Stand-in backend: the in-memory data set, loaded from the seed file, with the lookups and
// changes the route groups share.
package com.tornetor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Store {

    /** A stored file: upload, avatar, attachment or voicemail audio. */
    static final class Blob {
        final String type;
        final String filename;
        final byte[] data;

        Blob(String type, String filename, byte[] data) {
            this.type = type;
            this.filename = filename;
            this.data = data;
        }
    }

    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'+0000'";
    static final String GROUP_URI = "/api/v1/groups/";

    final StandInServer server;
    final String url;
    final JsonObject root;
    final String pusherKey = "standin-key";
    final String pusherSecret;
    /** Session key -> username. */
    final Map<String, String> sessions = new HashMap<>();
    /** Kazoo auth token -> username. */
    final Map<String, String> kazooTokens = new HashMap<>();
    /** Password reset codes and number confirmation codes, by username and by number id. */
    final Map<String, String> resetCodes = new HashMap<>();
    final Map<String, String> numberCodes = new HashMap<>();
    final List<String[]> outbox = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Blob> files = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private long clock;
    private int nextId = 1000;

    Store(StandInServer server, String seed, String url) {
        this.server = server;
        this.url = url;
        this.pusherSecret = random(32, "0123456789abcdef");
        // "{server}" in the seed stands for this server's base URL.
        this.root = JsonParser.parseString(seed.replace("{server}", url)).getAsJsonObject();
        clock = latestDate(root);
        root.getAsJsonObject("appInfo").addProperty("pusherKey", pusherKey);
        for (JsonElement f : arr(root, "files")) {
            JsonObject file = f.getAsJsonObject();
            byte[] data = file.has("wavSeconds") ? wav(file.get("wavSeconds").getAsDouble())
                    : Base64.getDecoder().decode(str(file, "base64"));
            files.put(str(file, "id"), new Blob(str(file, "type"), str(file, "filename"), data));
        }
        root.remove("files");
        JsonObject planDefaults = root.getAsJsonObject("planDefaults");
        for (JsonElement p : arr(root, "plans")) defaults(p.getAsJsonObject(), planDefaults);
        for (JsonElement l : arr(root, "conferenceLines")) {
            defaults(l.getAsJsonObject(), "deleted", false, "createdTs", "2026-01-05T10:00:00+0000");
            defaults(l.getAsJsonObject(), "modifiedTs", str(l.getAsJsonObject(), "createdTs"));
        }
        for (JsonObject user : users()) loadUser(user);
    }

    private void loadUser(JsonObject user) {
        JsonObject s = settings(user);
        // settings_json and extra_info travel as strings of JSON; the seed may write them as objects.
        if (s.get("settings_json").isJsonObject()) s.addProperty("settings_json", s.get("settings_json").toString());
        defaults(user, "modifiedTs", "2026-01-05T10:00:00+0000");
        for (String key : new String[] { "contacts", "groups", "threads", "numbers", "favorites", "pushDevices" }) {
            if (!user.has(key)) user.add(key, new JsonArray());
        }
        for (JsonElement e : arr(user, "contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("extra_info") && c.get("extra_info").isJsonObject()) c.addProperty("extra_info", c.get("extra_info").toString());
            // A contact's keyword is unique (the app's table requires it); it defaults to the id.
            defaults(c, "keyword", str(c, "id"), "extra_info", "", "is_owned", true, "screened", false, "blocked", false,
                    "deleted", false, "groups", new JsonArray(), "date_created", "2026-01-05T10:00:00+0000");
            defaults(c, "date_modified", str(c, "date_created"), "resource_uri", "/api/v1/contacts/" + str(c, "id") + "/");
        }
        for (JsonElement e : arr(user, "groups")) {
            JsonObject g = e.getAsJsonObject();
            defaults(g, "slug", slug(str(g, "name")), "text_to_subscribe", true, "is_shared", false, "permissions", "owner",
                    "deleted", false, "date_created", "2026-01-05T10:00:00+0000");
            defaults(g, "date_modified", str(g, "date_created"), "resource_uri", GROUP_URI + str(g, "id") + "/");
        }
        for (JsonElement e : arr(user, "threads")) {
            JsonObject t = e.getAsJsonObject();
            defaults(t, "contacts", new JsonArray(), "groups", new JsonArray(), "deleted", false, "messages", new JsonArray());
            String last = "";
            for (JsonElement me : arr(t, "messages")) {
                JsonObject m = me.getAsJsonObject();
                defaults(m, "thread_id", str(t, "id"), "type", "text", "unread", false, "deleted", false,
                        "scheduled_at", null, "shortlink", "", "attachments", new JsonArray());
                defaults(m, "modified_at", str(m, "sent"), "resource_uri", "/api/v1/messages/" + str(m, "id") + "/");
                if (str(m, "modified_at").compareTo(last) > 0) last = str(m, "modified_at");
            }
            defaults(t, "created_at", str(arr(t, "messages").get(0).getAsJsonObject(), "sent"));
            defaults(t, "modified_at", last);
        }
        for (JsonElement e : arr(user, "numbers")) {
            JsonObject n = e.getAsJsonObject();
            defaults(n, "status", "confirmed", "confirmationType", "0");
            if ("confirmed".equals(str(n, "status"))) cellDevice(user, str(n, "number"));
        }
        JsonObject kz = kazoo(user);
        JsonObject account = kazooAccount(str(kz, "kazoo_account_id"));
        String flowId = str(kz, "kazoo_callflow_id");
        if (account != null && !flowId.isEmpty() && !account.getAsJsonObject("callflows").has(flowId)) {
            // Users without a seeded call flow get a plain one: ring the user, then voicemail.
            JsonObject flow = JsonParser.parseString("{\"module\":\"user\",\"data\":{\"id\":\"" + str(kz, "kazoo_user_id")
                    + "\",\"timeout\":30,\"can_call_self\":false},\"children\":{\"_\":{\"module\":\"voicemail\",\"data\":"
                    + "{\"id\":\"" + str(kz, "kazoo_voicemail_id") + "\"},\"children\":{}}}}").getAsJsonObject();
            JsonObject cf = new JsonObject();
            cf.addProperty("id", flowId);
            cf.addProperty("name", str(settings(user), "name"));
            JsonArray numbers = new JsonArray();
            numbers.add(str(user, "tornetorNumber"));
            cf.add("numbers", numbers);
            cf.add("flow", flow);
            account.getAsJsonObject("callflows").add(flowId, cf);
        }
    }

    // ----- Ids, time, randomness -----

    /** A timestamp later than every one issued before, so "modified after" filters see each change. */
    String stamp() {
        clock = Math.max(System.currentTimeMillis() / 1000, clock + 1);
        return format(clock);
    }

    static String format(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    String random(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static long latestDate(JsonElement e) {
        long max = 0;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) max = Math.max(max, latestDate(en.getValue()));
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, latestDate(x));
        } else if (e.isJsonPrimitive() && e.getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000")) {
            SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                max = f.parse(e.getAsString()).getTime() / 1000;
            } catch (java.text.ParseException ignored) {
            }
        }
        return max;
    }

    // ----- JSON helpers -----

    /** The string value of key, "" when absent or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()));
    }

    /** The array under key, created empty when absent. */
    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject byId(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    /** Sets each key/value pair that o lacks. */
    static void defaults(JsonObject o, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            if (!o.has(key)) o.add(key, toJson(keyValues[i + 1]));
        }
    }

    static void defaults(JsonObject o, JsonObject defaults) {
        if (defaults == null) return;
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            if (!o.has(e.getKey())) o.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    static JsonElement toJson(Object v) {
        if (v == null) return com.google.gson.JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new com.google.gson.JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new com.google.gson.JsonPrimitive((Number) v);
        return new com.google.gson.JsonPrimitive(v.toString());
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], toJson(keyValues[i + 1]));
        return o;
    }

    /** One page of rows as {"objects", "meta"}: offset/limit, deleted rows only when asked, and
     *  with dateField set only rows modified at or after the date_modified parameter (the app
     *  sends its newest stored date, cut to whole seconds). */
    static JsonObject page(Call c, List<JsonObject> rows, String dateField) {
        boolean withDeleted = c.flag("deleted") || c.flag("with_deleted");
        // An unencoded "+" in the query decodes to a space.
        String after = c.param("date_modified") == null ? null : c.param("date_modified").replace(' ', '+');
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject row : rows) {
            if (!withDeleted && bool(row, "deleted")) continue;
            if (dateField != null && after != null && str(row, dateField).compareTo(after) < 0) continue;
            kept.add(row);
        }
        int offset = Math.max(0, c.intParam("offset", 0));
        int limit = Math.max(0, c.intParam("limit", 20));
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(kept.size(), offset + limit); i++) objects.add(kept.get(i));
        JsonObject meta = obj("limit", limit, "offset", offset, "total_count", kept.size(), "next",
                offset + limit < kept.size() ? c.path + "?offset=" + (offset + limit) + "&limit=" + limit : null);
        return obj("objects", objects, "meta", meta);
    }

    /** "+1" and ten digits for a North American number; anything else unchanged. */
    static String normalize(String number) {
        if (number == null) return "";
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
        return digits.length() == 10 ? "+1" + digits : number.trim();
    }

    static String slug(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]+", "");
    }

    // ----- Users, enterprises, Kazoo -----

    List<JsonObject> users() {
        return objects(arr(root, "users"));
    }

    JsonObject userByName(String username) {
        if (username == null) return null;
        for (JsonObject u : users()) if (str(u, "username").equalsIgnoreCase(username)) return u;
        return null;
    }

    JsonObject userById(String id) {
        for (JsonObject u : users()) if (uid(u).equals(id)) return u;
        return null;
    }

    JsonObject enterprise(String id) {
        return byId(arr(root, "enterprises"), id);
    }

    static JsonObject settings(JsonObject user) {
        return user.getAsJsonObject("settings");
    }

    static String uid(JsonObject user) {
        return str(settings(user), "user");
    }

    static String eid(JsonObject user) {
        return str(settings(user), "enterprise_id");
    }

    static boolean isAdmin(JsonObject user) {
        for (JsonElement g : arr(user, "authGroups")) {
            if ("Account Administrators".equals(str(g.getAsJsonObject(), "name"))) return true;
        }
        return false;
    }

    /** The user's Kazoo ids (settings_json parsed). */
    static JsonObject kazoo(JsonObject user) {
        try {
            return JsonParser.parseString(str(settings(user), "settings_json")).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    JsonObject kazooAccount(String accountId) {
        JsonObject accounts = root.getAsJsonObject("kazoo").getAsJsonObject("accounts");
        return accountId.isEmpty() ? null : accounts.getAsJsonObject(accountId);
    }

    /** The Kazoo cellphone device that forwards the user's calls to a confirmed number. */
    JsonObject cellDevice(JsonObject user, String number) {
        JsonObject kz = kazoo(user);
        JsonObject account = kazooAccount(str(kz, "kazoo_account_id"));
        if (account == null) return null;
        for (JsonObject d : objects(arr(account, "devices"))) {
            if (str(d, "device_type").equals("cellphone") && str(d, "owner_id").equals(str(kz, "kazoo_user_id"))
                    && str(d.getAsJsonObject("call_forward"), "number").equals(number)) return d;
        }
        JsonObject d = obj("id", "dev-" + newId(), "name", number, "device_type", "cellphone", "enabled", false,
                "owner_id", str(kz, "kazoo_user_id"), "call_forward", obj("enabled", false, "number", number));
        arr(account, "devices").add(d);
        return d;
    }

    // ----- Outbox, files, push -----

    void send(String to, String text) {
        outbox.add(new String[] { to, text });
    }

    String storeFile(byte[] data, String type, String filename) {
        String id = random(12, "abcdefghijklmnopqrstuvwxyz0123456789");
        files.put(id, new Blob(type == null || type.isEmpty() ? "application/octet-stream" : type, filename, data));
        return id;
    }

    void push(JsonObject user, String event, JsonObject data) {
        server.push(uid(user), event, data);
    }

    // ----- Contacts, threads, messages -----

    /** The user's contact with that number, created unnamed when there is none. */
    JsonObject contactForNumber(JsonObject user, String number, String now) {
        String n = normalize(number);
        for (JsonObject c : objects(arr(user, "contacts"))) {
            if (!bool(c, "deleted") && normalize(str(c, "number")).equals(n)) return c;
        }
        String id = newId();
        JsonObject c = obj("id", id, "name", "[No Name]", "number", n, "keyword", id, "extra_info", "", "is_owned", false,
                "screened", false, "blocked", false, "deleted", false, "groups", new JsonArray(), "date_created", now,
                "date_modified", now, "resource_uri", "/api/v1/contacts/" + id + "/");
        arr(user, "contacts").add(c);
        push(user, "contacts", obj("contact_id", id));
        return c;
    }

    /** The user's live thread with exactly these contacts and groups, created when there is none. */
    JsonObject thread(JsonObject user, JsonArray contactIds, JsonArray groupIds, String now) {
        for (JsonObject t : objects(arr(user, "threads"))) {
            if (!bool(t, "deleted") && sameSet(arr(t, "contacts"), contactIds) && sameSet(arr(t, "groups"), groupIds)) return t;
        }
        JsonObject t = obj("id", newId(), "contacts", contactIds, "groups", groupIds, "deleted", false,
                "created_at", now, "modified_at", now, "messages", new JsonArray());
        arr(user, "threads").add(t);
        return t;
    }

    private static boolean sameSet(JsonArray a, JsonArray b) {
        List<String> x = new ArrayList<>();
        List<String> y = new ArrayList<>();
        for (JsonElement e : a) x.add(e.getAsString());
        for (JsonElement e : b) y.add(e.getAsString());
        Collections.sort(x);
        Collections.sort(y);
        return x.equals(y);
    }

    /** Stores a message in the thread and tells the user's devices. direction: "to" = sent by the
     *  user, "from" = received. Attachments add a short link at the end of the text. */
    JsonObject addMessage(JsonObject user, JsonObject thread, String direction, String type, String text,
                          JsonArray attachments, String now) {
        String id = newId();
        String shortlink = "";
        if (attachments != null && attachments.size() > 0) {
            shortlink = "http://sh.gl/" + random(6, "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            text = text + "\nFile: " + shortlink;
        }
        JsonObject m = obj("id", id, "thread_id", str(thread, "id"), "direction", direction, "type", type, "text", text,
                "unread", direction.equals("from"), "deleted", false, "sent", now, "scheduled_at", null, "modified_at", now,
                "shortlink", shortlink, "attachments", attachments == null ? new JsonArray() : attachments,
                "resource_uri", "/api/v1/messages/" + id + "/");
        arr(thread, "messages").add(m);
        thread.addProperty("modified_at", now);
        thread.addProperty("deleted", false);
        push(user, "messages", obj("thread_id", str(thread, "id"), "message_id", id));
        return m;
    }

    /** An SMS from fromNumber to the user. */
    JsonObject receive(JsonObject user, String fromNumber, String text) {
        String now = stamp();
        JsonArray contacts = new JsonArray();
        contacts.add(str(contactForNumber(user, fromNumber, now), "id"));
        return addMessage(user, thread(user, contacts, new JsonArray(), now), "from", "text", text, null, now);
    }

    /** A thread as the inbox lists it: its last live message, with full contact and group objects. */
    JsonObject inboxRow(JsonObject user, JsonObject thread) {
        JsonObject last = null;
        boolean unread = false;
        for (JsonObject m : objects(arr(thread, "messages"))) {
            if (bool(m, "deleted")) continue;
            last = m;
            unread |= bool(m, "unread");
        }
        JsonArray contacts = new JsonArray();
        for (JsonElement id : arr(thread, "contacts")) {
            JsonObject c = byId(arr(user, "contacts"), id.getAsString());
            if (c != null) contacts.add(c);
        }
        JsonArray groups = new JsonArray();
        for (JsonElement id : arr(thread, "groups")) {
            JsonObject g = byId(arr(user, "groups"), id.getAsString());
            if (g != null) groups.add(g);
        }
        String direction = last == null ? "" : str(last, "direction").equals("from") ? "incoming" : "outgoing";
        return obj("threadId", str(thread, "id"), "deleted", bool(thread, "deleted"), "unread", unread,
                "sent", last == null ? null : str(last, "sent"), "scheduled_at", null,
                "created_at", str(thread, "created_at"), "modified_at", str(thread, "modified_at"), "direction", direction,
                "type", last == null ? "text" : str(last, "type"), "text", last == null ? "" : str(last, "text"),
                "contacts", contacts, "groups", groups);
    }

    /** A short mono 16-bit 8 kHz WAV tone (voicemail audio). */
    static byte[] wav(double seconds) {
        int samples = (int) (8000 * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = { 0x46464952, 36 + samples * 2, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 16000, 0x00100002,
                0x61746164, samples * 2 };
        for (int v : header) le(out, v, 4);
        for (int i = 0; i < samples; i++) le(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)), 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }
}
