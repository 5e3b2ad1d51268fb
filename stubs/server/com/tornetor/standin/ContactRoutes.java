// Stand-in backend: contacts, favorites and groups of the signed-in user.
package com.tornetor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.tornetor.standin.StandInServer.Auth.SESSION;
import static com.tornetor.standin.Store.GROUP_URI;
import static com.tornetor.standin.Store.arr;
import static com.tornetor.standin.Store.bool;
import static com.tornetor.standin.Store.obj;
import static com.tornetor.standin.Store.str;

final class ContactRoutes {

    private ContactRoutes() {
    }

    static void register(StandInServer s, Store st) {
        // Favorites come before contacts/{id}, which would match them too.
        s.route("GET", "/api/v1/contacts/favorites/", SESSION, c -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement id : arr(c.user, "favorites")) {
                JsonObject contact = Store.byId(arr(c.user, "contacts"), id.getAsString());
                if (contact != null && !bool(contact, "deleted")) rows.add(contact);
            }
            // A bare array of the favorite contacts, one page of offset/limit.
            c.reply(Store.page(c, rows, null).getAsJsonArray("objects"));
        });

        s.route("PUT", "/api/v1/contacts/favorites/", SESSION, c -> {
            JsonElement body = c.jsonElement();
            if (!body.isJsonArray()) throw new Call.Fail(400, "Expected a list of contact ids.");
            JsonArray ids = new JsonArray();
            for (JsonElement id : body.getAsJsonArray()) {
                JsonObject contact = Store.byId(arr(c.user, "contacts"), id.getAsString());
                if (contact == null || bool(contact, "deleted")) throw new Call.Fail(400, "No contact " + id.getAsString() + ".");
                if (!ids.contains(Store.toJson(id.getAsString()))) ids.add(id.getAsString());
            }
            c.user.add("favorites", ids);
            st.push(c.user, "contacts", new JsonObject());
            c.reply(ids.deepCopy());
        });

        s.route("GET", "/api/v1/contacts/", SESSION, c -> {
            List<JsonObject> rows = Store.objects(arr(c.user, "contacts"));
            if ("modifiedTs".equals(c.param("ordering"))) rows.sort(Comparator.comparing(r -> str(r, "date_modified")));
            c.reply(Store.page(c, rows, "date_modified"));
        });

        s.route("POST", "/api/v1/contacts/", SESSION, c -> {
            JsonObject body = c.json();
            String now = st.stamp();
            JsonObject contact = null;
            String number = Store.normalize(str(body, "number"));
            // A number the user already has (e.g. an unnamed sender) gets the new details.
            for (JsonObject other : Store.objects(arr(c.user, "contacts"))) {
                if (!number.isEmpty() && !bool(other, "deleted") && str(other, "number").equals(number)) contact = other;
            }
            if (contact == null) {
                String id = st.newId();
                contact = obj("id", id, "name", "[No Name]", "number", number.isEmpty() ? null : number, "keyword", id,
                        "extra_info", "", "is_owned", true, "screened", false, "blocked", false, "deleted", false,
                        "groups", new JsonArray(), "date_created", now, "resource_uri", "/api/v1/contacts/" + id + "/");
                arr(c.user, "contacts").add(contact);
            }
            contact.addProperty("is_owned", true);
            update(c.user, contact, body, now);
            st.push(c.user, "contacts", obj("contact_id", str(contact, "id")));
            c.reply(201, contact);
        });

        s.route("PUT", "/api/v1/contacts/{}/", SESSION, c -> {
            JsonObject contact = contact(c);
            update(c.user, contact, c.json(), st.stamp());
            st.push(c.user, "contacts", obj("contact_id", str(contact, "id")));
            c.reply(contact);
        });

        s.route("DELETE", "/api/v1/contacts/{}/", SESSION, c -> {
            JsonObject contact = contact(c);
            contact.addProperty("deleted", true);
            contact.addProperty("date_modified", st.stamp());
            arr(c.user, "favorites").remove(Store.toJson(str(contact, "id")));
            st.push(c.user, "contacts", obj("contact_id", str(contact, "id")));
            c.reply(contact);
        });

        s.route("GET", "/api/v1/groups/", SESSION, c -> c.reply(Store.page(c, Store.objects(arr(c.user, "groups")), "date_modified")));

        s.route("POST", "/api/v1/groups/", SESSION, c -> {
            JsonObject body = c.json();
            if (str(body, "name").trim().isEmpty()) throw new Call.Fail(400, "A group needs a name.");
            String now = st.stamp();
            String id = st.newId();
            JsonObject group = obj("id", id, "name", str(body, "name").trim(), "slug", Store.slug(str(body, "name")),
                    "text_to_subscribe", !body.has("text_to_subscribe") || bool(body, "text_to_subscribe"), "is_shared", false,
                    "permissions", "owner", "deleted", false, "date_created", now, "date_modified", now,
                    "resource_uri", GROUP_URI + id + "/");
            arr(c.user, "groups").add(group);
            st.push(c.user, "contacts", obj("group_id", id));
            c.reply(201, group);
        });

        s.route("PUT", "/api/v1/groups/{}/", SESSION, c -> {
            JsonObject group = group(c);
            JsonObject body = c.json();
            if (!str(body, "name").trim().isEmpty()) group.addProperty("name", str(body, "name").trim());
            if (body.has("slug") && !body.get("slug").isJsonNull()) group.addProperty("slug", str(body, "slug"));
            if (body.has("text_to_subscribe")) group.addProperty("text_to_subscribe", bool(body, "text_to_subscribe"));
            if (bool(body, "deleted")) group.addProperty("deleted", true);
            group.addProperty("date_modified", st.stamp());
            st.push(c.user, "contacts", obj("group_id", str(group, "id")));
            c.reply(group);
        });

        s.route("DELETE", "/api/v1/groups/{}/", SESSION, c -> {
            JsonObject group = group(c);
            String now = st.stamp();
            group.addProperty("deleted", true);
            group.addProperty("date_modified", now);
            for (JsonObject contact : Store.objects(arr(c.user, "contacts"))) {
                if (arr(contact, "groups").remove(Store.toJson(GROUP_URI + str(group, "id") + "/"))) {
                    contact.addProperty("date_modified", now);
                }
            }
            st.push(c.user, "contacts", obj("group_id", str(group, "id")));
            c.reply(group);
        });

        s.route("POST", "/api/v1/groups/{}/contacts/", SESSION, c -> {
            JsonObject group = group(c);
            JsonObject body = c.json();
            String now = st.stamp();
            JsonElement uri = Store.toJson(GROUP_URI + str(group, "id") + "/");
            for (String key : new String[] { "add", "remove" }) {
                for (JsonElement id : arr(body, key)) {
                    JsonObject contact = Store.byId(arr(c.user, "contacts"), id.getAsString());
                    if (contact == null) throw new Call.Fail(400, "No contact " + id.getAsString() + ".");
                    JsonArray groups = arr(contact, "groups");
                    if (key.equals("add") && !groups.contains(uri)) groups.add(uri);
                    if (key.equals("remove")) groups.remove(uri);
                    contact.addProperty("date_modified", now);
                }
            }
            st.push(c.user, "contacts", obj("group_id", str(group, "id")));
            c.reply(group);
        });
    }

    private static JsonObject contact(Call c) {
        JsonObject contact = Store.byId(arr(c.user, "contacts"), c.args[0]);
        if (contact == null) throw new Call.Fail(404, "No such contact.");
        return contact;
    }

    private static JsonObject group(Call c) {
        JsonObject group = Store.byId(arr(c.user, "groups"), c.args[0]);
        if (group == null) throw new Call.Fail(404, "No such group.");
        return group;
    }

    /** Copies the editable fields the body carries; a "groups" list replaces the memberships. */
    private static void update(JsonObject user, JsonObject contact, JsonObject body, String now) {
        for (String key : new String[] { "name", "keyword", "extra_info" }) {
            if (body.has(key) && !body.get(key).isJsonNull()) contact.addProperty(key, str(body, key));
        }
        if (body.has("number") && !body.get("number").isJsonNull()) contact.addProperty("number", Store.normalize(str(body, "number")));
        for (String key : new String[] { "blocked", "screened" }) {
            if (body.has(key)) contact.addProperty(key, bool(body, key));
        }
        if (body.has("groups") && body.get("groups").isJsonArray()) {
            JsonArray groups = new JsonArray();
            for (JsonElement g : body.getAsJsonArray("groups")) {
                String id = g.getAsString().replace(GROUP_URI, "").replace("/", "");
                if (Store.byId(arr(user, "groups"), id) != null) groups.add(GROUP_URI + id + "/");
            }
            contact.add("groups", groups);
        }
        contact.addProperty("date_modified", now);
    }
}
