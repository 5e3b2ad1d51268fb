// Stand-in backend: sign-in, password and username recovery, settings, profile, enterprise,
// billing, plans, avatar, problem reports, push registration and the Pusher channel auth.
package com.tornetor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.tornetor.standin.StandInServer.Auth.OPEN;
import static com.tornetor.standin.StandInServer.Auth.SESSION;
import static com.tornetor.standin.Store.arr;
import static com.tornetor.standin.Store.bool;
import static com.tornetor.standin.Store.eid;
import static com.tornetor.standin.Store.obj;
import static com.tornetor.standin.Store.settings;
import static com.tornetor.standin.Store.str;
import static com.tornetor.standin.Store.uid;

final class AccountRoutes {

    private static final String HEX = "0123456789abcdef";
    private static final String ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789";
    /** Settings the app may not change with PUT /api/v1/settings/. */
    private static final List<String> READ_ONLY = Arrays.asList("user", "enterprise_id", "plan_usage", "settings_json",
            "registration_status", "image", "phone_number", "month_start");
    private static final int SUSPENDED_PLAN = 11;

    private AccountRoutes() {
    }

    static void register(StandInServer s, Store st) {
        s.route("GET", "/api/v1/app_info/", OPEN, c -> c.reply(st.root.getAsJsonObject("appInfo")));

        s.route("POST", "/api/v1/auth/", OPEN, c -> {
            JsonObject body = c.json();
            JsonObject user = null;
            if ("google".equals(str(body, "authenticationType"))) {
                for (JsonObject u : st.users()) {
                    if (!str(body, "authToken").isEmpty() && str(u, "googleToken").equals(str(body, "authToken"))) user = u;
                }
                if (user == null) throw new Call.Fail(401, "Google sign-in failed.");
            } else {
                user = st.userByName(str(body, "username"));
                if (user == null || !str(user, "password").equals(str(body, "password"))) {
                    throw new Call.Fail(400, "Invalid username or password.");
                }
            }
            signIn(st, c, user);
        });

        s.route("POST", "/api/v1/auth/password/", OPEN, c -> {
            JsonObject user = st.userByName(str(c.json(), "username"));
            if (user == null) throw new Call.Fail(404, "No account has that username.");
            String code = st.random(6, "0123456789");
            st.resetCodes.put(str(user, "username"), code);
            st.send(str(user, "email"), "Your password reset code is " + code);
            c.reply(obj("success", true));
        });

        s.route("PUT", "/api/v1/auth/password/", OPEN, c -> {
            JsonObject body = c.json();
            JsonObject user = st.userByName(str(body, "username"));
            String code = user == null ? null : st.resetCodes.get(str(user, "username"));
            if (code == null || !code.equals(str(body, "verificationCode"))) throw new Call.Fail(400, "That code is not valid.");
            if (str(body, "newPassword").length() < 8) throw new Call.Fail(400, "The password must have at least 8 characters.");
            user.addProperty("password", str(body, "newPassword"));
            st.resetCodes.remove(str(user, "username"));
            signIn(st, c, user);
        });

        s.route("POST", "/api/v1/auth/username/", OPEN, c -> {
            JsonObject body = c.json();
            boolean byEmail = body.has("email") && !body.get("email").isJsonNull();
            String wanted = byEmail ? str(body, "email").trim() : Store.normalize(str(body, "cell"));
            for (JsonObject u : st.users()) {
                String have = byEmail ? str(u, "email") : Store.normalize(str(settings(u), "phone_number"));
                if (!wanted.isEmpty() && have.equalsIgnoreCase(wanted)) {
                    st.send(have, "Your username is " + str(u, "username"));
                    c.reply(obj("success", true));
                    return;
                }
            }
            throw new Call.Fail(404, byEmail ? "No account matches that e-mail address." : "No account matches that cell number.");
        });

        s.route("POST", "/ajax/notification_registration", SESSION, c -> {
            JsonArray devices = arr(c.user, "pushDevices");
            String id = c.form().getOrDefault("device_id", "");
            if (!id.isEmpty() && !devices.contains(Store.toJson(id))) devices.add(id);
            c.reply(obj("success", true));
        });

        s.route("POST", "/ajax/notification_unregistration", SESSION, c -> {
            arr(c.user, "pushDevices").remove(Store.toJson(c.form().getOrDefault("device_id", "")));
            c.reply(obj("success", true));
        });

        s.route("GET", "/api/v1/settings/", SESSION, c -> c.reply(settings(c.user)));

        s.route("PUT", "/api/v1/settings/", SESSION, c -> {
            JsonObject body = c.json();
            JsonObject settings = settings(c.user);
            if (body.has("sms_forwarding") && !body.get("sms_forwarding").isJsonNull()) {
                JsonObject n = Store.byId(arr(c.user, "numbers"), str(body, "sms_forwarding"));
                if (n == null || !"confirmed".equals(str(n, "status"))) throw new Call.Fail(400, "That number is not confirmed.");
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!READ_ONLY.contains(e.getKey())) settings.add(e.getKey(), e.getValue());
            }
            c.user.addProperty("modifiedTs", st.stamp());
            c.reply(settings);
        });

        s.route("GET", "/api/v2/profile/", SESSION, c -> c.reply(obj("userId", uid(c.user), "username", str(c.user, "username"),
                "email", str(c.user, "email"), "tornetorNumber", str(c.user, "tornetorNumber"), "enterpriseId", eid(c.user),
                "authGroups", arr(c.user, "authGroups"))));

        s.route("GET", "/api/v1/enterprises/{}/users/", SESSION, c -> {
            JsonObject ent = ownEnterprise(st, c, c.args[0]);
            List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonObject u : st.users()) if (eid(u).equals(str(ent, "id"))) rows.add(userRow(u));
            c.reply(Store.page(c, rows, "modifiedTs"));
        });

        s.route("GET", "/api/v1/enterprises/{}/users/{}/", SESSION, c -> {
            JsonObject ent = ownEnterprise(st, c, c.args[0]);
            c.reply(userRow(member(st, ent, c.args[1])));
        });

        s.route("PUT", "/api/v1/enterprises/{}/users/{}/", SESSION, c -> {
            // The app passes the two ids in either order.
            boolean swapped = st.enterprise(c.args[0]) == null;
            JsonObject ent = ownEnterprise(st, c, swapped ? c.args[1] : c.args[0]);
            JsonObject u = member(st, ent, swapped ? c.args[0] : c.args[1]);
            if (u != c.user && !Store.isAdmin(c.user)) throw new Call.Fail(403, "Only account administrators can change other users.");
            JsonObject body = c.json();
            if (body.has("name") && !str(body, "name").isEmpty()) settings(u).addProperty("name", str(body, "name"));
            u.addProperty("modifiedTs", st.stamp());
            c.reply(userRow(u));
        });

        s.route("GET", "/api/v1/enterprises/{}/", SESSION, c -> c.reply(ownEnterprise(st, c, c.args[0])));

        s.route("GET", "/api/v2/accounts/{}/", SESSION, c -> c.reply(account(ownEnterprise(st, c, c.args[0]))));

        s.route("GET", "/api/v2/accounts/{}/subscription/", SESSION, c -> {
            JsonObject ent = ownEnterprise(st, c, c.args[0]);
            JsonObject plan = plan(st, str(ent, "payment_plan_id"));
            c.reply(obj("status", "active", "plan", obj("id", str(ent, "payment_plan_id"), "name", str(plan, "name"),
                    "trialEnd", str(ent, "trialEnd"))));
        });

        s.route("PUT", "/api/v2/accounts/{}/plan/", SESSION, c -> {
            JsonObject ent = adminEnterprise(st, c, c.args[0]);
            JsonObject plan = plan(st, str(c.json(), "planId"));
            if (plan == null) throw new Call.Fail(400, "That plan does not exist.");
            if (str(ent, "customerId").isEmpty()) throw new Call.Fail(402, "A credit card is required to change plans.");
            applyPlan(st, ent, plan);
            c.reply(account(ent));
        });

        s.route("PUT", "/api/v2/accounts/{}/card/", SESSION, c -> {
            JsonObject ent = adminEnterprise(st, c, c.args[0]);
            addCard(st, ent, str(c.json(), "token"));
            c.reply(account(ent));
        });

        s.route("POST", "/ajax/billing_migration/", SESSION, c -> {
            JsonObject ent = adminEnterprise(st, c, eid(c.user));
            JsonObject plan = plan(st, str(c.json(), "planId"));
            if (str(ent, "customerId").isEmpty()) throw new Call.Fail(400, "A credit card is required to migrate billing.");
            if (plan == null) throw new Call.Fail(400, "That plan does not exist.");
            applyPlan(st, ent, plan);
            c.reply(account(ent));
        });

        s.route("GET", "/api/v1/subscription/", SESSION, c -> c.reply(subscription(st.enterprise(eid(c.user)))));

        s.route("PUT", "/api/v1/subscription/", SESSION, c -> {
            JsonObject body = c.json();
            JsonObject ent = adminEnterprise(st, c, eid(c.user));
            if (!str(body, "token").isEmpty()) addCard(st, ent, str(body, "token"));
            String planId = body.has("plan") && body.get("plan").isJsonObject() ? str(body.getAsJsonObject("plan"), "id") : "";
            if (!planId.isEmpty() && !planId.equals(str(ent, "payment_plan_id"))) {
                JsonObject plan = plan(st, planId);
                if (plan == null) throw new Call.Fail(400, "That plan does not exist.");
                if (str(ent, "customerId").isEmpty()) throw new Call.Fail(402, "A credit card is required to change plans.");
                applyPlan(st, ent, plan);
            }
            c.reply(subscription(ent));
        });

        s.route("GET", "/api/v2/plans", SESSION, c -> {
            JsonArray plans = new JsonArray();
            for (JsonObject p : Store.objects(arr(st.root, "plans"))) {
                if (c.flag("with_hidden") || !bool(p, "hidden")) plans.add(p);
            }
            c.reply(plans);
        });

        s.route("POST", "/ajax/user_image/", SESSION, c -> {
            Call.Part image = c.parts().get("image");
            if (image == null || image.data.length == 0) throw new Call.Fail(400, "No image was sent.");
            String id = st.storeFile(image.data, image.type, image.filename);
            settings(c.user).addProperty("image", st.url + "/api/file/" + id);
            c.user.addProperty("modifiedTs", st.stamp());
            c.reply(obj("image", st.url + "/api/file/" + id));
        });

        s.route("POST", "/api/v1/problemReports/", SESSION, c -> {
            Map<String, Call.Part> parts = c.parts();
            JsonObject logs = new JsonObject();
            JsonObject report = obj("username", str(c.user, "username"), "logs", logs);
            for (Map.Entry<String, Call.Part> p : parts.entrySet()) {
                (p.getKey().startsWith("log") ? logs : report).addProperty(p.getKey(), p.getValue().text());
            }
            arr(st.root, "problemReports").add(report);
            c.reply(obj("success", true));
        });

        s.route("POST", "/pusher/auth", SESSION, c -> {
            Map<String, String> form = c.form();
            String channel = form.getOrDefault("channel_name", "");
            if (!channel.equals("private-user-" + uid(c.user))) throw new Call.Fail(403, "Not allowed on that channel.");
            c.reply(obj("auth", st.pusherKey + ":" + PusherSocket.sign(st.pusherSecret, form.get("socket_id"), channel)));
        });
    }

    /** Starts a session: {"settings": ...} plus csrftoken and sessionid cookies. */
    private static void signIn(Store st, Call c, JsonObject user) {
        String key = st.random(32, ALNUM);
        st.sessions.put(key, str(user, "username"));
        c.addHeader("Set-Cookie", "csrftoken=" + st.random(32, ALNUM) + "; Path=/");
        c.addHeader("Set-Cookie", "sessionid=" + key + "; Path=/");
        c.reply(obj("settings", settings(user)));
    }

    private static JsonObject ownEnterprise(Store st, Call c, String id) {
        JsonObject ent = st.enterprise(id);
        if (ent == null) throw new Call.Fail(404, "No such account.");
        if (!eid(c.user).equals(id)) throw new Call.Fail(403, "That account is not yours.");
        return ent;
    }

    private static JsonObject adminEnterprise(Store st, Call c, String id) {
        JsonObject ent = ownEnterprise(st, c, id);
        if (!Store.isAdmin(c.user)) throw new Call.Fail(403, "Only account administrators can change billing.");
        return ent;
    }

    private static JsonObject member(Store st, JsonObject ent, String userId) {
        JsonObject u = st.userById(userId);
        if (u == null || !eid(u).equals(str(ent, "id"))) throw new Call.Fail(404, "No such user.");
        return u;
    }

    private static JsonObject userRow(JsonObject u) {
        JsonObject s = settings(u);
        JsonObject current = s.getAsJsonObject("plan_usage").getAsJsonObject("current_plan");
        return obj("id", uid(u), "user_id", uid(u), "name", str(s, "name"), "tornetor_number", str(u, "tornetorNumber"),
                "modifiedTs", str(u, "modifiedTs"), "image", str(s, "image"), "payment_plan_id", current.get("plan_id"),
                "deleted", false, "plan_usage", s.get("plan_usage"), "auth_groups", arr(u, "authGroups"));
    }

    private static JsonObject account(JsonObject ent) {
        return obj("id", str(ent, "id"), "name", str(ent, "name"), "planId", str(ent, "payment_plan_id"),
                "isDelinquent", bool(ent, "isDelinquent"), "customerId", str(ent, "customerId"));
    }

    private static JsonObject subscription(JsonObject ent) {
        String frequency = str(ent, "billingFrequency");
        return obj("billingFrequency", frequency.isEmpty() ? "month" : frequency,
                "plan", obj("id", str(ent, "payment_plan_id")), "token", null);
    }

    private static JsonObject plan(Store st, String id) {
        return Store.byId(arr(st.root, "plans"), id);
    }

    /** Stores the card when the card processor (acceptsCard) takes it; else 402. */
    private static void addCard(Store st, JsonObject ent, String token) {
        if (token.isEmpty() || !st.server.acceptsCard(token)) throw new Call.Fail(402, "Your card was declined.");
        ent.addProperty("customerId", "cus_" + st.random(14, ALNUM));
    }

    /** Moves the enterprise and its users (suspended ones excepted) to the plan. */
    private static void applyPlan(Store st, JsonObject ent, JsonObject plan) {
        String now = st.stamp();
        ent.addProperty("payment_plan_id", plan.get("id").getAsInt());
        for (JsonObject u : st.users()) {
            if (!eid(u).equals(str(ent, "id"))) continue;
            JsonObject usage = settings(u).getAsJsonObject("plan_usage");
            if (usage.getAsJsonObject("current_plan").get("plan_id").getAsInt() == SUSPENDED_PLAN) continue;
            usage.add("current_plan", obj("plan_id", plan.get("id").getAsInt(), "plan_name", str(plan, "name"),
                    "plan_cost", plan.get("cost"), "voice_minutes", plan.get("maxVoiceMinutes"), "messages", plan.get("maxMessages")));
            u.addProperty("modifiedTs", now);
        }
    }
}
