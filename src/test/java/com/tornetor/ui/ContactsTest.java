/*
 * Exercises the contacts feature across the list, the contact screen and the add and edit
 * activities. Each action is checked against local tables through column queries and against the
 * user's records on the test server. Device address-book entries are seeded through DeviceContacts
 * and become visible once READ_CONTACTS is granted. Several tests check how such a local contact
 * is merged with server contacts, hidden when its number is already known, or turned into a server
 * contact by an edit, message, favorite or import. Syncs finish on background threads, so waits
 * are written as conditions on the list text, the top Flow screen or stored rows.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tornetor.EventCollection;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.activities.AddContactActivity;
import com.tornetor.activities.EditContactActivity;
import com.tornetor.services.ContactObservationService;
import com.tornetor.ui.helpers.FramePathContainerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import flow.Flow;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ContactsTest extends ShellTestCase {

    @Test
    public void listUnitesServerAndDeviceContactsByLetterFavoritesFirstAndFilters() {
        // The lower-case name is shown as typed and is still filed under the Z header.
        DeviceContacts.addPhone("1", "zoe young", "(555) 555-0301", Phone.TYPE_MOBILE);
        // Already a server contact by number: the device's copy is hidden.
        DeviceContacts.addPhone("2", "Brenda at home", "+1 555-555-0201", Phone.TYPE_HOME);
        // The permission is granted before login so that the first contacts sync can read the
        // device entries seeded above.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavActivity nav = logIn("alice", "alice-pass-1");

        menu(nav, R.id.nav_contacts);
        ContactListView view = shown(nav, ContactListView.class);
        ListView list = view.getListView();
        // Favorites head the list under their own header, then each initial letter gets a header
        // row. The device entry whose number matches a server contact does not appear.
        waitFor("the contacts by letter", () -> texts(list).equals(Arrays.asList("FAVORITES", "Brenda Lopez",
                "C", "Carlos Diaz", "H", "Hank Spam", "M", "Maria Chen", "Z", "zoe young")));
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // The favorites section is indexed by a star character rather than by a letter.
        assertArrayEquals(new Object[] { "\u2605", "C", "H", "M", "Z" }, index.getSections());
        // Row positions: 0 FAVORITES, 1 favorite, 2 C, 3 contact, 4 H, 5 contact, 6 M, 7 contact,
        // 8 Z, 9 contact. Section 2 (H) therefore starts at row 4, and row 7 falls in section 3
        // (M).
        assertEquals(4, index.getPositionForSection(2));
        assertEquals(3, index.getSectionForPosition(7));
        // Each completed contacts sync rebuilds the list, dropping a search: search once the
        // syncs that logging in and opening the list started have ended and the list is rebuilt.
        waitFor("the contact syncs", () -> eventPool().getActiveCount() == 0);
        // Draining the main looper runs the list rebuilds that the finished syncs posted, so the
        // query set below is not reset afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        SearchView search = view.findViewById(R.id.search);
        search.setQuery("you", false);
        // The query matches text inside a name beyond its first word.
        waitFor("a word of a name", () -> texts(list).equals(Arrays.asList("zoe young")));
        search.setQuery("0203", false);
        // Digit queries are matched against contact numbers, and only one seeded number contains
        // 0203.
        waitFor("digits of a number", () -> texts(list).equals(Arrays.asList("Hank Spam")));
        search.setQuery("", false);
        // Clearing the query brings back all ten rows, headers included.
        waitFor("the whole list", () -> texts(list).size() == 10);
    }

    /** The event threads, where every sync runs and reports its end. */
    private static ThreadPoolExecutor eventPool() {
        try {
            // Reads the static mEvents instance held by Events, then the mPoolExecutor field of
            // that instance, both through reflection.
            return (ThreadPoolExecutor) field(EventCollection.class, "mPoolExecutor").get(field(Events.class, "mEvents").get(null));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is turned into a test failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactScreenShowsTheContactAndItsActionsReachServerAndTables() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        ListView list = openContacts(nav);
        row(list, "Carlos Diaz").performClick();
        ContactView view = shown(nav, ContactView.class);
        assertEquals("Carlos Diaz", nav.getTitle().toString());
        assertEquals("(555) 555-0202", ((TextView) view.findViewById(R.id.contact_number)).getText().toString());
        // The contact's group names are joined with a comma and a space.
        assertEquals("Customers, Suppliers", ((TextView) view.findViewById(R.id.contact_groups)).getText().toString());

        view.findViewById(R.id.message_button).performClick();
        // Equality with a freshly built ComposeScreen shows that the message button pushes compose
        // for exactly this contact's token.
        assertEquals(new ComposeScreen("", "contact:202"), top(nav));
        nav.onBackPressed();
        shown(nav, ContactView.class).findViewById(R.id.call_button_container).performClick();
        // Calling goes to the keypad screen with the number in E.164 form, not as it is displayed.
        assertEquals("+15555550202", ((KeypadScreen) top(nav)).numberToDial);
        nav.onBackPressed();
        shown(nav, ContactView.class);

        menu(nav, R.id.menu_favorite);
        // Favoriting adds this id beside the already-favorited 201 in the local table and in the
        // server's favorites; the second toggle removes it again.
        waitFor("the favorite", () -> column("SELECT id FROM favorite_contacts ORDER BY id").equals(Arrays.asList("201", "202")));
        assertTrue(server.user("alice").get("favorites").toString().contains("\"202\""));
        menu(nav, R.id.menu_favorite);
        waitFor("the unfavorite", () -> column("SELECT id FROM favorite_contacts").equals(Arrays.asList("201")));

        menu(nav, R.id.menu_block);
        // Blocking sets the screened flag on the server record and in the local row, where it is
        // stored as 1.
        waitFor("the block", () -> serverRecord("contacts", "202").get("screened").getAsBoolean()
                && column("SELECT screened FROM contacts WHERE id = '202'").equals(Arrays.asList("1")));

        menu(nav, R.id.menu_delete);
        // Delete asks for confirmation first, and only the positive button goes ahead.
        dialog("Are you sure you want to delete this?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion keeps the record and flags it deleted, on the server and locally, and the app
        // returns to the list screen.
        waitFor("the delete", () -> serverRecord("contacts", "202").get("deleted").getAsBoolean()
                && top(nav) instanceof ContactListScreen);
        assertEquals(Arrays.asList("1"), column("SELECT deleted FROM contacts WHERE id = '202'"));
        ListView after = shown(nav, ContactListView.class).getListView();
        // The non-empty check stops the wait from passing on a list that has not loaded yet.
        waitFor("the list without it", () -> !texts(after).isEmpty() && !texts(after).contains("Carlos Diaz"));

        // A contact not stored here yet opens on loading, its menu built all the same.
        Flow.get(nav).set(new ContactScreen("299"));
        shown(nav, ContactView.class);
        // With no stored record the title falls back to the generic word.
        assertEquals("Contact", nav.getTitle().toString());
    }

    @Test
    public void addContactNeedsNameAndNumberThenIsSavedAndListed() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        ListView list = openContacts(nav);
        menu(nav, R.id.menu_add);
        AddContactActivity add = followTo(nav, AddContactActivity.class);

        // Done is refused with a dialog until both name and number are filled, and the name is
        // checked before the number.
        add.findViewById(R.id.top_done_button).performClick();
        dialog("A contact name is required.");
        ((EditText) add.findViewById(R.id.name)).setText("Nora Quinn");
        add.findViewById(R.id.top_done_button).performClick();
        dialog("A contact number is required.");
        ((EditText) add.findViewById(R.id.number)).setText("555-555-0321");
        add.findViewById(R.id.top_done_button).performClick();

        // The activity finishing is the sign that the save went through.
        waitFor("the add to finish", add::isFinishing);
        // The typed number is stored normalised: 555-555-0321 becomes +15555550321.
        assertEquals("+15555550321", serverNamed("contacts", "Nora Quinn").get("number").getAsString());
        follow(add);
        waitFor("the new contact listed", () -> texts(list).contains("Nora Quinn"));
    }

    @Test
    public void editedContactAndEditedDeviceContactAreSavedOnServer() {
        DeviceContacts.addPhone("7", "Olga Reed", "555-555-0331", Phone.TYPE_MOBILE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavActivity nav = logIn("alice", "alice-pass-1");
        ListView list = openContacts(nav);
        waitFor("the device contact", () -> texts(list).contains("Olga Reed"));

        row(list, "Maria Chen").performClick();
        shown(nav, ContactView.class);
        menu(nav, R.id.menu_edit);
        EditContactActivity edit = followTo(nav, EditContactActivity.class);
        // The edit form is prefilled with stored extra fields beyond name and number.
        assertEquals("maria@example.com", ((EditText) edit.findViewById(R.id.contact_email)).getText().toString());
        assertEquals("@mariachen", ((EditText) edit.findViewById(R.id.contact_twitter)).getText().toString());
        ((EditText) edit.findViewById(R.id.contact_name)).setText("Maria Chen-Ortiz");
        ((EditText) edit.findViewById(R.id.contact_number)).setText("(555) 555-0299");
        edit.findViewById(R.id.done_button).performClick();
        waitFor("the edit to finish", edit::isFinishing);
        // The PUT body carries the normalised number, and that same value reaches both the server
        // record and the local row.
        assertTrue(server.lastBody("PUT /api/v1/contacts/204/").contains("\"number\":\"+15555550299\""));
        assertEquals("Maria Chen-Ortiz", serverRecord("contacts", "204").get("name").getAsString());
        assertEquals(Arrays.asList("+15555550299"), column("SELECT number FROM contacts WHERE id = '204'"));
        follow(edit);
        // After returning, the contact screen shows the new name as its title.
        waitFor("the screen's new title", () -> nav.getTitle().toString().equals("Maria Chen-Ortiz"));

        // A device contact is created on the server by its first edit, and drops out as local.
        nav.onBackPressed();
        row(shown(nav, ContactListView.class).getListView(), "Olga Reed").performClick();
        shown(nav, ContactView.class);
        menu(nav, R.id.menu_edit);
        EditContactActivity editLocal = followTo(nav, EditContactActivity.class);
        ((EditText) editLocal.findViewById(R.id.contact_name)).setText("Olga Reed-Hall");
        editLocal.findViewById(R.id.done_button).performClick();
        waitFor("the device contact's edit to finish", editLocal::isFinishing);
        // The server contact created by the edit gets a new id, so it is looked up by its edited
        // name.
        String id = serverNamed("contacts", "Olga Reed-Hall").get("id").getAsString();
        // The number, left unedited, is still stored normalised from the device's format.
        assertEquals(Arrays.asList("+15555550331"), column("SELECT number FROM contacts WHERE id = ?", id));
        // The device entry, keyed local- plus its address-book id, is flagged deleted in
        // local_contacts rather than removed.
        assertEquals(Arrays.asList("1"), column("SELECT deleted FROM local_contacts WHERE id = 'local-7'"));
        follow(editLocal);
        ListView after = shown(nav, ContactListView.class).getListView();
        // The list shows this person once, under the new name only.
        waitFor("one entry for it", () -> texts(after).contains("Olga Reed-Hall") && !texts(after).contains("Olga Reed"));
    }

    @Test
    public void messagingOrFavoritingDeviceContactUsesTheContactCreatedOnServer() {
        DeviceContacts.addPhone("8", "Pia Santos", "555-555-0341", Phone.TYPE_MOBILE);
        DeviceContacts.addPhone("9", "Quin Toll", "555-555-0342", Phone.TYPE_MOBILE);
        DeviceContacts.addPhone("10", "Uma West", "555-555-0343", Phone.TYPE_MOBILE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavActivity nav = logIn("alice", "alice-pass-1");
        ListView list = openContacts(nav);
        waitFor("the device contacts", () -> texts(list).contains("Uma West"));

        // Messaging a device contact from its context menu first creates it on the server, and
        // compose receives the server id rather than the local- one.
        contextItem(nav, row(list, "Pia Santos"), R.id.menu_message);
        waitFor("the compose screen", () -> top(nav) instanceof ComposeScreen);
        String pia = serverNamed("contacts", "Pia Santos").get("id").getAsString();
        assertEquals(new ComposeScreen("", "contact:" + pia), top(nav));
        nav.onBackPressed();

        ListView again = shown(nav, ContactListView.class).getListView();
        waitFor("the list", () -> texts(again).contains("Quin Toll"));
        contextItem(nav, row(again, "Quin Toll"), R.id.menu_favorite);
        waitFor("the favorite", () -> serverNamed("contacts", "Quin Toll") != null
                && column("SELECT id FROM favorite_contacts ORDER BY id").size() == 2);
        String quin = serverNamed("contacts", "Quin Toll").get("id").getAsString();
        assertEquals(new HashSet<>(Arrays.asList("201", quin)), new HashSet<>(column("SELECT id FROM favorite_contacts")));
        assertTrue(server.user("alice").get("favorites").toString().contains("\"" + quin + "\""));
        // The new favorite appears under the favorites header, after the one already there.
        waitFor("it under favorites", () -> texts(again).subList(0, 3).equals(Arrays.asList("FAVORITES", "Brenda Lopez", "Quin Toll")));

        row(again, "Uma West").performClick();
        shown(nav, ContactView.class);
        menu(nav, R.id.menu_favorite);
        // Favoriting from the contact screen also creates the server contact first and then stores
        // its server id as the favorite.
        waitFor("the favorite from its screen", () -> serverNamed("contacts", "Uma West") != null
                && column("SELECT id FROM favorite_contacts").contains(serverNamed("contacts", "Uma West").get("id").getAsString()));
    }

    @Test
    public void importAsksForContactsThenCreatesDeviceContactsOnServerAndFollowsChanges() {
        // The first person has an email besides a phone; the second has three numbers, two mobile
        // and one work.
        DeviceContacts.addPhone("1", "Ann Lee", "555-555-0311", Phone.TYPE_MOBILE);
        DeviceContacts.addEmail("1", "Ann Lee", "ann@example.com");
        DeviceContacts.addPhone("2", "Ben Ode", "555-555-0312", Phone.TYPE_MOBILE);
        DeviceContacts.addPhone("2", "Ben Ode", "555-555-0313", Phone.TYPE_WORK);
        DeviceContacts.addPhone("2", "Ben Ode", "555-555-0316", Phone.TYPE_MOBILE);
        // Named by its own number: left out.
        DeviceContacts.addPhone("3", "555-555-0314", "555-555-0314", Phone.TYPE_MOBILE);
        NavActivity nav = logIn("alice", "alice-pass-1");
        ListView list = openContacts(nav);

        menu(nav, R.id.menu_import);
        // Without the permission, import explains the need in a dialog first; confirming it
        // requests READ_CONTACTS with request code 102.
        dialog(app.getString(R.string.dialog_import_contacts_need_permission)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the request for contacts", () -> shadowOf(nav).getLastRequestedPermission().requestCode == 102);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission result is delivered by granting and then calling the callback directly
        // with the same request code.
        nav.onRequestPermissionsResult(102, new String[] { Manifest.permission.READ_CONTACTS },
                new int[] { PackageManager.PERMISSION_GRANTED });

        // A person with numbers of different types becomes one server contact per number, each
        // named with its type label appended. The wait also needs every local row flagged deleted.
        waitFor("the device contacts created on the server", () -> serverNamed("contacts", "Ann Lee") != null
                && serverNamed("contacts", "Ben Ode - Mobile") != null && serverNamed("contacts", "Ben Ode - Work") != null
                && column("SELECT id FROM local_contacts WHERE deleted = 0").isEmpty());
        assertEquals("+15555550311", serverNamed("contacts", "Ann Lee").get("number").getAsString());
        // The email is stored in extra_info as a JSON string.
        assertEquals("{\"email\":\"ann@example.com\"}", serverNamed("contacts", "Ann Lee").get("extra_info").getAsString());
        assertEquals("+15555550313", serverNamed("contacts", "Ben Ode - Work").get("number").getAsString());
        // Two numbers of one type are both kept.
        String contacts = server.user("alice").get("contacts").toString();
        // Searching the serialised contacts for both mobile numbers avoids relying on which
        // same-named record holds which number.
        assertTrue(contacts.contains("\"+15555550312\"") && contacts.contains("\"+15555550316\""));
        assertEquals(null, serverNamed("contacts", "555-555-0314"));
        waitFor("the imported contacts listed", () -> texts(list).containsAll(Arrays.asList("Ann Lee", "Ben Ode - Mobile", "Ben Ode - Work")));

        // A later change on the device is read again when a logged-in screen resumes.
        DeviceContacts.addPhone("4", "Cleo Park", "555-555-0315", Phone.TYPE_MOBILE);
        // Notifying the change makes the observer raise its static flag; the device book is not
        // reread at that point.
        DeviceContacts.notifyChanged();
        waitFor("the change seen", () -> ContactObservationService.mContactsChanged);
        menu(nav, R.id.menu_add);
        // Opening the add activity resumes a logged-in screen, which rereads the device book. Only
        // the new entry is left undeleted because the earlier ones were already imported.
        followTo(nav, AddContactActivity.class);
        waitFor("the device contacts read again", () -> column("SELECT name FROM local_contacts WHERE deleted = 0").equals(Arrays.asList("Cleo Park")));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void listPaneKeepsRefreshingBesideAContact() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        menu(nav, R.id.nav_contacts);
        FramePathContainerView master = nav.findViewById(R.id.master_container);
        waitFor("the list pane", () -> master.getCurrentChild() instanceof ContactListView);
        // This list view is kept across the later navigation, so the final wait proves that the
        // same pane instance refreshes.
        ListView list = ((ContactListView) master.getCurrentChild()).getListView();
        waitFor("the contacts", () -> texts(list).contains("Maria Chen"));
        row(list, "Carlos Diaz").performClick();
        shown(nav, ContactView.class);

        menu(nav, R.id.menu_add);
        AddContactActivity add = followTo(nav, AddContactActivity.class);
        ((EditText) add.findViewById(R.id.name)).setText("Nora Quinn");
        ((EditText) add.findViewById(R.id.number)).setText("555-555-0321");
        add.findViewById(R.id.top_done_button).performClick();
        waitFor("the add to finish", add::isFinishing);
        follow(add);
        waitFor("the list pane refreshed", () -> texts(list).contains("Nora Quinn"));
    }

    /**
     * Opens the contacts list and returns it once a seeded server contact is shown, that is, after
     * its first load.
     */
    private static ListView openContacts(NavActivity nav) {
        menu(nav, R.id.nav_contacts);
        ListView list = shown(nav, ContactListView.class).getListView();
        waitFor("the contacts", () -> texts(list).contains("Maria Chen"));
        return list;
    }
}
