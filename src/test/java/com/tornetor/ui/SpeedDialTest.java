/*
 * Checks the speed-dial screen against contacts from two sources: device contacts added to the
 * provider, and the server's contacts and favorites, all synced into the local database before the
 * screen opens. The first test walks the list's order, a tap that dials, and the long-press
 * actions that message and mark a favorite, checking both the server record and the
 * favorite_contacts table. The second test seeds more favorites than one page holds and checks
 * that every one survives the first sync and a repeated one.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.services.SyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class SpeedDialTest extends ShellTestCase {

    @Test
    public void speedDialListsFavoritesFirstATapCallsAndItsActionsMessageAndFavorite() {
        DeviceContacts.addPhone("1", "Sam Uno", "555-555-0361", Phone.TYPE_MOBILE);
        DeviceContacts.addPhone("2", "Tia Vell", "555-555-0362", Phone.TYPE_MOBILE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavActivity nav = logIn("alice", "alice-pass-1");
        // The sync counts as done only when all three tables match: one server favorite, the two
        // device contacts stored locally, and four server contacts.
        waitFor("the synced lists", () -> column("SELECT id FROM favorite_contacts").equals(Arrays.asList("201"))
                && column("SELECT name FROM local_contacts WHERE deleted = 0").size() == 2
                && column("SELECT id FROM contacts").size() == 4);

        menu(nav, R.id.nav_speed_dial);
        ListView list = shown(nav, SpeedDialView.class).getListView();
        // Favorites get their own header and are left out of the letter sections, and every other
        // contact sits under the first letter of its name.
        waitFor("favorites first", () -> texts(list).equals(Arrays.asList("FAVORITES", "Brenda Lopez", "C", "Carlos Diaz",
                "H", "Hank Spam", "M", "Maria Chen", "S", "Sam Uno", "T", "Tia Vell")));

        row(list, "Brenda Lopez").performClick();
        // A tap pushes a keypad screen carrying the favorite's number onto the history, so the
        // check reads the history top rather than a view.
        assertEquals("+15555550201", ((KeypadScreen) top(nav)).numberToDial);
        nav.onBackPressed();

        ListView again = shown(nav, SpeedDialView.class).getListView();
        waitFor("the list", () -> texts(again).contains("Sam Uno"));
        // The compose target is built from the server's id for this device contact, so the
        // expected screen looks that id up by name on the server.
        contextItem(nav, row(again, "Sam Uno"), R.id.menu_message);
        waitFor("the compose screen", () -> top(nav) instanceof ComposeScreen);
        assertEquals(new ComposeScreen("", "contact:" + serverNamed("contacts", "Sam Uno").get("id").getAsString()), top(nav));
        nav.onBackPressed();

        ListView third = shown(nav, SpeedDialView.class).getListView();
        waitFor("the list", () -> texts(third).contains("Tia Vell"));
        contextItem(nav, row(third, "Tia Vell"), R.id.menu_favorite);
        // The id is only known from the server, so the test waits for both the server record and a
        // second favorite row before reading it.
        waitFor("the favorite", () -> serverNamed("contacts", "Tia Vell") != null
                && column("SELECT id FROM favorite_contacts").size() == 2);
        String tia = serverNamed("contacts", "Tia Vell").get("id").getAsString();
        assertEquals(new HashSet<>(Arrays.asList("201", tia)), new HashSet<>(column("SELECT id FROM favorite_contacts")));
        // The same ListView is read again, so its adapter is expected to show the change without
        // the screen being reopened.
        waitFor("it under favorites", () -> texts(third).subList(0, 3).equals(Arrays.asList("FAVORITES", "Brenda Lopez", "Tia Vell")));
    }

    @Test
    public void favoritesOfEveryPageAreKeptAcrossSyncs() {
        List<String> expected = new ArrayList<>(Arrays.asList("201"));
        synchronized (server.data()) {
            JsonObject alice = server.user("alice");
            // These 21 favorites plus the existing one make 22, more than a first page of 20, so a
            // second page at offset 20 must be fetched.
            for (int i = 0; i < 21; i++) {
                String id = String.valueOf(900 + i);
                JsonObject contact = new JsonObject();
                for (String[] kv : new String[][] { { "id", id }, { "keyword", id }, { "name", "Fav " + i },
                        { "number", "+155555509" + (10 + i) }, { "extra_info", "" }, { "date_created", "2026-01-05T10:00:00+0000" },
                        { "date_modified", "2026-01-05T10:00:00+0000" } }) {
                    contact.addProperty(kv[0], kv[1]);
                }
                contact.add("groups", new JsonArray());
                alice.getAsJsonArray("contacts").add(contact);
                alice.getAsJsonArray("favorites").add(id);
                expected.add(id);
            }
        }
        AtomicInteger syncs = new AtomicInteger();
        // Counting completion events lets the test tell the first sync apart from the one it
        // triggers itself.
        Events.on(this, SyncService.SYNC_FAVORITES_COMPLETE, new Events.Receiver() {
            @Override
            public void onReceive(JSONObject data) {
                syncs.incrementAndGet();
            }
        });
        logIn("alice", "alice-pass-1");
        waitFor("the first sync", () -> syncs.get() == 1);
        // Sets are compared because the order of rows in the table is not under test.
        assertEquals(new HashSet<>(expected), new HashSet<>(column("SELECT id FROM favorite_contacts")));

        Events.trigger(SyncService.FETCH_FAVORITES, null);
        waitFor("a later sync", () -> syncs.get() == 2);
        assertEquals(new HashSet<>(expected), new HashSet<>(column("SELECT id FROM favorite_contacts")));
        // The request for the second page shows that the sync paged on and did not stop after the
        // first 20.
        assertTrue(server.requests().contains("GET /api/v1/contacts/favorites/?offset=20&limit=500"));
    }
}
