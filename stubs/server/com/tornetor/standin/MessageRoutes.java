// Stand-in backend: inbox, threads, messages, cell-bridge calls and the file service (uploads,
// attachments, avatars, voicemail audio).
package com.tornetor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.tornetor.standin.StandInServer.Auth.OPEN;
import static com.tornetor.standin.StandInServer.Auth.SESSION;
import static com.tornetor.standin.Store.arr;
import static com.tornetor.standin.Store.bool;
import static com.tornetor.standin.Store.obj;
import static com.tornetor.standin.Store.str;

final class MessageRoutes {

    private MessageRoutes() {
    }

    static void register(StandInServer s, Store st) {
        s.route("GET", "/api/v1/inbox/", SESSION, c -> {
            List<JsonObject> rows = new ArrayList<>();
            int unread = 0;
            for (JsonObject t : Store.objects(arr(c.user, "threads"))) {
                JsonObject row = st.inboxRow(c.user, t);
                rows.add(row);
                if (!bool(row, "deleted") && bool(row, "unread")) unread++;
            }
            rows.sort(Comparator.comparing((JsonObject r) -> str(r, "modified_at")).reversed());
            JsonObject page = Store.page(c, rows, "modified_at");
            page.getAsJsonObject("meta").addProperty("unread", unread);
            c.reply(page);
        });

        s.route("GET", "/api/v1/threads/{}/", SESSION, c -> {
            JsonArray objects = new JsonArray();
            for (JsonObject m : Store.objects(arr(thread(c), "messages"))) {
                if (c.flag("deleted") || !bool(m, "deleted")) objects.add(m);
            }
            c.reply(obj("objects", objects, "meta", obj("total_count", objects.size(), "next", null)));
        });

        s.route("DELETE", "/api/v1/threads/{}/", SESSION, c -> {
            JsonObject thread = thread(c);
            String now = st.stamp();
            for (JsonObject m : Store.objects(arr(thread, "messages"))) {
                m.addProperty("deleted", true);
                m.addProperty("modified_at", now);
            }
            thread.addProperty("deleted", true);
            thread.addProperty("modified_at", now);
            c.reply(st.inboxRow(c.user, thread));
        });

        s.route("POST", "/api/v1/messages/", SESSION, c -> {
            JsonObject body = c.json();
            String now = st.stamp();
            JsonArray attachments = new JsonArray();
            for (JsonElement a : arr(body, "attachments")) {
                JsonObject att = a.getAsJsonObject().deepCopy();
                if (!att.has("mimetype")) att.addProperty("mimetype", str(att, "type"));
                attachments.add(att);
            }
            if (str(body, "text").trim().isEmpty() && attachments.size() == 0) throw new Call.Fail(400, "A message needs text.");
            JsonObject thread;
            if (!str(body, "thread_id").isEmpty()) {
                thread = Store.byId(arr(c.user, "threads"), str(body, "thread_id"));
                if (thread == null) throw new Call.Fail(404, "No such thread.");
            } else {
                JsonArray contacts = new JsonArray();
                for (JsonElement r : arr(body, "contacts")) {
                    // A recipient is a contact id or a phone number.
                    JsonObject contact = Store.byId(arr(c.user, "contacts"), r.getAsString());
                    if (contact == null && Store.normalize(r.getAsString()).matches("\\+1\\d{10}")) {
                        contact = st.contactForNumber(c.user, r.getAsString(), now);
                    }
                    if (contact == null) throw new Call.Fail(400, "No contact " + r.getAsString() + ".");
                    if (!contacts.contains(contact.get("id"))) contacts.add(contact.get("id"));
                }
                JsonArray groups = new JsonArray();
                for (JsonElement g : arr(body, "groups")) {
                    if (Store.byId(arr(c.user, "groups"), g.getAsString()) == null) throw new Call.Fail(400, "No group " + g.getAsString() + ".");
                    groups.add(g.getAsString());
                }
                if (contacts.size() + groups.size() == 0) throw new Call.Fail(400, "A message needs at least one recipient.");
                thread = st.thread(c.user, contacts, groups, now);
            }
            c.reply(201, st.addMessage(c.user, thread, "to", "text", str(body, "text"), attachments, now));
        });

        s.route("PUT", "/api/v1/messages/{}/", SESSION, c -> {
            JsonObject[] found = message(c);
            JsonObject body = c.json();
            String now = st.stamp();
            if (body.has("unread")) found[1].addProperty("unread", bool(body, "unread"));
            // Reading a message reads the thread up to it.
            if (body.has("unread") && !bool(body, "unread")) {
                for (JsonObject m : Store.objects(arr(found[0], "messages"))) {
                    if (str(m, "sent").compareTo(str(found[1], "sent")) <= 0) m.addProperty("unread", false);
                }
            }
            if (bool(body, "deleted")) found[1].addProperty("deleted", true);
            found[1].addProperty("modified_at", now);
            found[0].addProperty("modified_at", now);
            c.reply(found[1]);
        });

        s.route("DELETE", "/api/v1/messages/{}/", SESSION, c -> {
            JsonObject[] found = message(c);
            String now = st.stamp();
            found[1].addProperty("deleted", true);
            found[1].addProperty("modified_at", now);
            found[0].addProperty("modified_at", now);
            c.reply(found[1]);
        });

        s.route("POST", "/api/v1/voice/", SESSION, c -> {
            // Cell-bridge call: the server rings the user's cell and connects it to to_number;
            // the call shows in the inbox as a placed call.
            String to = Store.normalize(c.form().getOrDefault("to_number", ""));
            String cell = str(Store.settings(c.user), "phone_number");
            if (cell.isEmpty()) throw new Call.Fail(400, "Add your cell phone number before placing calls.");
            if (to.isEmpty()) throw new Call.Fail(400, "That number is not valid.");
            String now = st.stamp();
            JsonArray contacts = new JsonArray();
            contacts.add(str(st.contactForNumber(c.user, to, now), "id"));
            st.addMessage(c.user, st.thread(c.user, contacts, new JsonArray(), now), "to", "voicecall-out",
                    "Call from " + cell + " to " + to, null, now);
            c.reply(obj("status", "ringing", "from", cell, "to", to));
        });

        s.route("PUT", "/api/v1/voice/observation/", SESSION, c -> c.reply(obj("success", true)));

        // The file service: raw upload body, stored and served back from /api/file/<id>.
        s.route("POST", "/api/store/S3", OPEN, c -> {
            String filename = c.param("filename") == null ? "file" : c.param("filename");
            String type = c.header("Content-Type") == null ? "application/octet-stream" : c.header("Content-Type");
            String id = st.storeFile(c.body, type, filename);
            c.reply(obj("url", st.url + "/api/file/" + id, "filename", filename, "size", c.body.length, "type", type));
        });

        s.route("GET", "/api/file/{}/convert", OPEN, c -> file(st, c));
        s.route("GET", "/api/file/{}", OPEN, c -> file(st, c));
    }

    private static void file(Store st, Call c) {
        Store.Blob blob = st.files.get(c.args[0]);
        if (blob == null) throw new Call.Fail(404, "No such file.");
        c.bytes(blob.type, blob.data);
    }

    private static JsonObject thread(Call c) {
        JsonObject thread = Store.byId(arr(c.user, "threads"), c.args[0]);
        if (thread == null) throw new Call.Fail(404, "No such thread.");
        return thread;
    }

    /** {thread, message} for the message id in the path. */
    private static JsonObject[] message(Call c) {
        for (JsonObject t : Store.objects(arr(c.user, "threads"))) {
            JsonObject m = Store.byId(arr(t, "messages"), c.args[0]);
            if (m != null) return new JsonObject[] { t, m };
        }
        throw new Call.Fail(404, "No such message.");
    }
}
