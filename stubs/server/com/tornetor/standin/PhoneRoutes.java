// Stand-in backend: the user's numbers, the SIP device and conference lines of the REST API, and
// the Kazoo calls under /v1/ (auth, call flows, devices).
package com.tornetor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.tornetor.standin.StandInServer.Auth.KAZOO;
import static com.tornetor.standin.StandInServer.Auth.OPEN;
import static com.tornetor.standin.StandInServer.Auth.SESSION;
import static com.tornetor.standin.Store.arr;
import static com.tornetor.standin.Store.bool;
import static com.tornetor.standin.Store.obj;
import static com.tornetor.standin.Store.settings;
import static com.tornetor.standin.Store.str;
import static com.tornetor.standin.Store.uid;

final class PhoneRoutes {

    private static final String ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789";

    private PhoneRoutes() {
    }

    static void register(StandInServer s, Store st) {
        s.route("GET", "/api/v1/numbers/", SESSION, c -> {
            JsonArray numbers = arr(c.user, "numbers");
            c.reply(obj("objects", numbers, "meta", obj("total_count", numbers.size(), "next", null)));
        });

        s.route("POST", "/api/v1/numbers/", SESSION, c -> {
            JsonObject body = c.json();
            String number = Store.normalize(str(body, "number"));
            if (!number.matches("\\+1\\d{10}")) throw new Call.Fail(400, "That number is not valid.");
            if (confirmedAnywhere(st, number)) throw new Call.Fail(400, "That number is already registered.");
            // An unconfirmed number of this user gets a fresh code.
            JsonObject entry = null;
            for (JsonObject n : Store.objects(arr(c.user, "numbers"))) if (str(n, "number").equals(number)) entry = n;
            if (entry == null) {
                entry = obj("id", st.newId(), "number", number, "status", "unconfirmed");
                arr(c.user, "numbers").add(entry);
            }
            entry.addProperty("confirmationType", body.has("confirmationType") ? str(body, "confirmationType") : "0");
            String code = st.random(4, "0123456789");
            st.numberCodes.put(str(entry, "id"), code);
            st.send(number, "Your confirmation code is " + code);
            c.reply(201, entry);
        });

        s.route("PUT", "/api/v1/numbers/{}/", SESSION, c -> {
            JsonObject entry = Store.byId(arr(c.user, "numbers"), c.args[0]);
            if (entry == null) throw new Call.Fail(404, "No such number.");
            JsonObject body = c.json();
            if (!"confirmed".equals(str(entry, "status"))) {
                String code = st.numberCodes.get(str(entry, "id"));
                if (code == null || !code.equals(str(body, "confirmationCode"))) throw new Call.Fail(400, "That code is not valid.");
                if (confirmedAnywhere(st, str(entry, "number"))) throw new Call.Fail(400, "That number is already registered.");
                st.numberCodes.remove(str(entry, "id"));
                entry.addProperty("status", "confirmed");
                st.cellDevice(c.user, str(entry, "number"));
            }
            if (bool(body, "makePersonalCell")) {
                settings(c.user).addProperty("phone_number", str(entry, "number"));
                c.user.addProperty("modifiedTs", st.stamp());
            }
            c.reply(entry);
        });

        s.route("POST", "/api/v1/sipDevice/", SESSION, c -> {
            String installId = str(c.json(), "sipDeviceId");
            if (installId.isEmpty()) throw new Call.Fail(400, "sipDeviceId is required.");
            JsonObject kz = Store.kazoo(c.user);
            JsonObject account = st.kazooAccount(str(kz, "kazoo_account_id"));
            if (account == null) throw new Call.Fail(400, "Calling is not set up for this user.");
            if (!s.sipDeviceReady(str(c.user, "username"))) {
                c.reply(202, new JsonObject());
                return;
            }
            if (str(c.user, "kazooApiPassword").isEmpty()) c.user.addProperty("kazooApiPassword", st.random(24, ALNUM));
            String name = "a" + uid(c.user) + "-" + installId;
            JsonObject device = null;
            for (JsonObject d : Store.objects(arr(account, "devices"))) if (str(d, "name").equals(name)) device = d;
            if (device == null) {
                device = obj("id", "dev-" + st.newId(), "name", name, "device_type", "softphone", "enabled", true,
                        "owner_id", str(kz, "kazoo_user_id"), "sip", obj("username", name, "password", st.random(16, ALNUM)),
                        "call_forward", obj("enabled", false));
                arr(account, "devices").add(device);
            }
            c.reply(obj("kazooApiPassword", str(c.user, "kazooApiPassword"),
                    "sipPassword", str(device.getAsJsonObject("sip"), "password")));
        });

        s.route("GET", "/api/v1/conferenceLines/", SESSION, c -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject line : Store.objects(arr(st.root, "conferenceLines"))) {
                if (str(line, "enterprise").equals(Store.eid(c.user))) rows.add(line);
            }
            c.reply(Store.page(c, rows, "modifiedTs"));
        });

        // ----- Kazoo -----

        s.route("PUT", "/v1/user_auth", OPEN, c -> {
            JsonObject data = c.json().getAsJsonObject("data");
            String credentials = str(data, "credentials");
            for (JsonObject u : st.users()) {
                // This stub matches the credentials against the user's plain kazooApiPassword and
                // the realm. Real Kazoo's user_auth instead expects a hash of "username:password"
                // in the credentials field.
                if (!credentials.isEmpty() && credentials.equals(str(u, "kazooApiPassword"))
                        && str(Store.kazoo(u), "kazoo_account_realm").equals(str(data, "realm"))) {
                    String token = st.random(32, ALNUM);
                    st.kazooTokens.put(token, str(u, "username"));
                    JsonObject kz = Store.kazoo(u);
                    c.reply(obj("auth_token", token, "status", "success", "request_id", st.random(16, ALNUM), "revision", "automatic",
                            "data", obj("account_id", str(kz, "kazoo_account_id"), "owner_id", str(kz, "kazoo_user_id"))));
                    return;
                }
            }
            throw new Call.Fail(401, "invalid credentials");
        });

        s.route("GET", "/v1/accounts/{}/callflows/{}/", KAZOO, c -> c.reply(envelope(c, callflow(st, c))));

        s.route("POST", "/v1/accounts/{}/callflows/{}/", KAZOO, c -> {
            JsonObject flow = callflow(st, c);
            JsonObject body = c.json();
            JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null;
            if (data == null || !data.has("flow") || !data.get("flow").isJsonObject() || !data.getAsJsonObject("flow").has("module")) {
                throw new Call.Fail(400, "invalid data: flow is required");
            }
            for (String key : new ArrayList<>(flow.keySet())) flow.remove(key);
            for (String key : data.keySet()) flow.add(key, data.get(key));
            flow.addProperty("id", c.args[1]);
            c.reply(envelope(c, flow));
        });

        s.route("GET", "/v1/accounts/{}/devices", KAZOO, c -> {
            JsonArray list = new JsonArray();
            for (JsonObject d : Store.objects(arr(account(st, c), "devices"))) {
                if (matches(c, "filter_owner_id", d, "owner_id") && matches(c, "filter_device_type", d, "device_type")
                        && matches(c, "filter_name", d, "name")) {
                    list.add(obj("id", str(d, "id"), "name", str(d, "name"), "device_type", str(d, "device_type"),
                            "enabled", bool(d, "enabled"), "owner_id", str(d, "owner_id")));
                }
            }
            c.reply(envelope(c, list));
        });

        s.route("GET", "/v1/accounts/{}/devices/{}", KAZOO, c -> c.reply(envelope(c, device(st, c))));

        s.route("POST", "/v1/accounts/{}/devices/{}", KAZOO, c -> {
            JsonObject device = device(st, c);
            JsonObject body = c.json();
            JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
            if (data.has("enabled")) device.addProperty("enabled", bool(data, "enabled"));
            if (data.has("call_forward") && data.get("call_forward").isJsonObject() && data.getAsJsonObject("call_forward").has("enabled")) {
                device.getAsJsonObject("call_forward").addProperty("enabled", bool(data.getAsJsonObject("call_forward"), "enabled"));
            }
            c.reply(envelope(c, device));
        });
    }

    /** Whether some user (this one included) has confirmed the number. */
    private static boolean confirmedAnywhere(Store st, String number) {
        for (JsonObject u : st.users()) {
            for (JsonObject n : Store.objects(arr(u, "numbers"))) {
                if (str(n, "number").equals(number) && "confirmed".equals(str(n, "status"))) return true;
            }
        }
        return false;
    }

    /** The Kazoo account in the path, which must be the caller's. */
    private static JsonObject account(Store st, Call c) {
        if (!c.args[0].equals(str(Store.kazoo(c.user), "kazoo_account_id"))) throw new Call.Fail(403, "forbidden");
        JsonObject account = st.kazooAccount(c.args[0]);
        if (account == null) throw new Call.Fail(404, "bad identifier");
        return account;
    }

    private static JsonObject callflow(Store st, Call c) {
        JsonObject flows = account(st, c).getAsJsonObject("callflows");
        if (!flows.has(c.args[1])) throw new Call.Fail(404, "bad identifier");
        return flows.getAsJsonObject(c.args[1]);
    }

    private static JsonObject device(Store st, Call c) {
        JsonObject device = Store.byId(arr(account(st, c), "devices"), c.args[1]);
        if (device == null) throw new Call.Fail(404, "bad identifier");
        return device;
    }

    private static boolean matches(Call c, String filter, JsonObject row, String field) {
        return c.param(filter) == null || c.param(filter).equals(str(row, field));
    }

    /** Kazoo's reply envelope; the revision follows the content. */
    private static JsonObject envelope(Call c, com.google.gson.JsonElement data) {
        return obj("auth_token", c.header("X-Auth-Token"), "data", data, "revision",
                Integer.toHexString(data.toString().hashCode()), "request_id", Integer.toHexString(c.hashCode()), "status", "success");
    }
}
