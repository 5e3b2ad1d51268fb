/*
 * Robolectric tests that drive the group screens end to end and check both the views and the test
 * server's records. Each test logs in, opens the groups list from the navigation menu, and follows
 * clicks into the group screen, the add and edit activities, a contact's group checklist and a
 * group's member picker. openGroups returns only once both seeded groups, Customers and Suppliers,
 * are listed, so the tests can rely on that starting state. Work the app does in the background is
 * awaited with waitFor polls rather than assumed done after a click. Server changes are found by
 * record id, or by name for records the UI creates.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.activities.AddGroupActivity;
import com.tornetor.activities.EditContactGroupsActivity;
import com.tornetor.activities.EditGroupActivity;
import com.tornetor.activities.EditGroupContactsActivity;
import com.tornetor.ui.helpers.FramePathContainerView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Builds on ShellTestCase, which supplies logIn, waitFor, the server record lookups and the screen
 * and list helpers used here.
 */
public class GroupsTest extends ShellTestCase {

    @Test
    public void groupListAndGroupScreenShowServerGroupsAndMessageTheGroup() {
        // Every test logs in as the same seeded user, whose server data holds the two groups the
        // assertions expect.
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView list = openGroups(nav);
        // The list's size cell shows a bare count, while the group screen formats the same value
        // as "2 Contacts".
        assertEquals("2", text(item(list, "Suppliers"), R.id.group_size));

        item(list, "Customers").performClick();
        GroupView view = shown(nav, GroupView.class);
        assertEquals("Customers", nav.getTitle().toString());
        assertEquals("2 Contacts", text(view, R.id.group_size));
        assertEquals("customers", text(view, R.id.group_keyword));
        assertEquals("Enabled", text(view, R.id.group_text_to_join));
        // The help text gets the user's own number only after a later load, so it is polled rather
        // than read once.
        waitFor("the user's number in the help", () -> text(view, R.id.group_text_to_join_help).contains("(555) 555-0001"));

        view.findViewById(R.id.message_group_button).performClick();
        // Messaging the group opens a compose screen with empty text and "group:" plus the group's
        // server id, 301 for Customers, as recipient; the assertion compares screens by value.
        assertEquals(new ComposeScreen("", "group:301"), top(nav));
    }

    /**
     * Covers a group's whole life: created in AddGroupActivity, renamed with text-to-join turned
     * off in EditGroupActivity, then deleted from the group screen's menu.
     */
    @Test
    public void addedGroupIsEditedThenDeleted() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView list = openGroups(nav);
        menu(nav, R.id.menu_add);
        AddGroupActivity add = followTo(nav, AddGroupActivity.class);
        ((EditText) add.findViewById(R.id.group_name)).setText("Vendors");
        // Done creates the group on the server and then moves on to choosing its members.
        add.findViewById(R.id.top_done_button).performClick();
        EditGroupContactsActivity members = followTo(add, EditGroupContactsActivity.class);
        // The new group's id is known only to the server, so it is looked up by name and must
        // match the id handed to the members screen.
        String id = serverNamed("groups", "Vendors").get("id").getAsString();
        assertEquals(id, members.getIntent().getStringExtra("id"));
        // Both screens are closed by hand, the members screen first, so the group list is on top
        // again for the next click.
        members.finish();
        add.finish();
        follow(members);

        item(list, "Vendors").performClick();
        shown(nav, GroupView.class);
        menu(nav, R.id.menu_edit);
        EditGroupActivity edit = followTo(nav, EditGroupActivity.class);
        assertEquals("Vendors", ((EditText) edit.findViewById(R.id.group_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.group_name)).setText("Vendors and makers");
        ((SwitchCompat) edit.findViewById(R.id.group_text_to_join)).setChecked(false);
        edit.findViewById(R.id.top_done_button).performClick();
        // Saving runs in the background and the activity finishes only once it is done, so the
        // server record is read after that point.
        waitFor("the edit to finish", edit::isFinishing);
        assertEquals("Vendors and makers", serverRecord("groups", id).get("name").getAsString());
        // The text-to-join switch is stored in the server's text_to_subscribe flag.
        assertFalse(serverRecord("groups", id).get("text_to_subscribe").getAsBoolean());
        follow(edit);
        GroupView view = shown(nav, GroupView.class);
        // The group screen refreshes after the edit, so the new name and the "Disabled" label are
        // polled together.
        waitFor("the edited group", () -> text(view, R.id.group_name).equals("Vendors and makers")
                && text(view, R.id.group_text_to_join).equals("Disabled"));

        menu(nav, R.id.menu_delete);
        // Delete asks for confirmation first; only the positive button goes on with it.
        dialog("Are you sure you want to delete this?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server keeps the record with deleted set to true, and the app pops back to the list
        // screen.
        waitFor("the delete", () -> serverRecord("groups", id).get("deleted").getAsBoolean()
                && top(nav) instanceof GroupListScreen);
        // The list is fetched again from the screen now shown instead of reusing the earlier
        // reference.
        RecyclerView after = shown(nav, GroupListView.class).findViewById(R.id.list);
        waitFor("the list without it", () -> items(after).equals(Arrays.asList("Customers", "Suppliers")));
    }

    /**
     * Covers membership from both sides, a contact's group checklist and a group's member picker,
     * including a device contact that has no server record yet.
     */
    @Test
    public void contactsGroupsAndGroupsMembersAreAddedAndRemovedOnServer() {
        // A contact held only in the device's provider; it gets a server record when it first
        // joins a group.
        DeviceContacts.addPhone("5", "Rui Vaz", "555-555-0351", Phone.TYPE_MOBILE);
        // The permission is granted before login, so the contacts list opened next can read the
        // device's contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavActivity nav = logIn("alice", "alice-pass-1");
        menu(nav, R.id.nav_contacts);
        ListView contacts = shown(nav, ContactListView.class).getListView();
        // Device contacts appear only after they are read, so the list is polled for the
        // device-only name.
        waitFor("the contacts", () -> texts(contacts).contains("Rui Vaz"));
        row(contacts, "Brenda Lopez").performClick();
        shown(nav, ContactView.class).findViewById(R.id.contact_groups_holder).performClick();
        EditContactGroupsActivity groups = followTo(nav, EditContactGroupsActivity.class);
        ListView groupList = groups.findViewById(R.id.list);
        // The checklist shows the two server groups followed by an entry for making a new group.
        waitFor("the groups", () -> texts(groupList).equals(Arrays.asList("Customers", "Suppliers", groups.getString(R.string.label_new_group))));
        assertTrue(checked(row(groupList, "Customers"), R.id.group_has_contact));
        assertFalse(checked(row(groupList, "Suppliers"), R.id.group_has_contact));

        // A tap toggles membership; adding posts the contact's id 201 in an "add" array to the
        // group's contacts endpoint, and the checkbox follows the server's change.
        tapItem(groupList, "Suppliers");
        waitFor("the add", () -> memberOf("201", "302") && checked(row(groupList, "Suppliers"), R.id.group_has_contact));
        assertEquals("{\"add\":[\"201\"]}", server.lastBody("POST /api/v1/groups/302/contacts/"));
        tapItem(groupList, "Customers");
        waitFor("the removal", () -> !memberOf("201", "301") && !checked(row(groupList, "Customers"), R.id.group_has_contact));
        // The local contact_groups table follows too, leaving only Suppliers (302) for this
        // contact.
        assertEquals(Arrays.asList("302"), column("SELECT group_id FROM contact_groups WHERE contact_id = '201'"));
        // Back before the server answers: the answer reaches the closed screen.
        tapItem(groupList, "Customers");
        // The screen closes right after the tap while the request is still in flight; the toast
        // proves the answer is still handled.
        groups.finish();
        follow(groups);
        waitFor("the answer", () -> "Customers added".equals(ShadowToast.getTextOfLatestToast()));

        // Back leaves the contact screen so the groups list can be opened again from the menu.
        nav.onBackPressed();
        item(openGroups(nav), "Suppliers").performClick();
        shown(nav, GroupView.class).findViewById(R.id.edit_group_contacts_button).performClick();
        EditGroupContactsActivity members = followTo(nav, EditGroupContactsActivity.class);
        ListView memberList = members.findViewById(R.id.list);
        // The picker lists current members first under a header with their count, then other
        // contacts under a CONTACTS header; only the first five rows are compared.
        waitFor("the members first", () -> texts(memberList).subList(0, 5).equals(Arrays.asList(
                "GROUP CONTACTS (3)", "Brenda Lopez", "Carlos Diaz", "Maria Chen", "CONTACTS")));
        ((SearchView) members.findViewById(R.id.search)).setQuery("ui", false);
        // Filtering by "ui" keeps names containing it and drops the others; the query is cleared
        // afterwards so the later taps see the full list.
        waitFor("the filter", () -> texts(memberList).contains("Rui Vaz") && !texts(memberList).contains("Hank Spam"));
        ((SearchView) members.findViewById(R.id.search)).setQuery("", false);

        // A tap on a non-member adds it and a tap on a member removes it; the device contact must
        // first be created on the server.
        tapItem(memberList, "Rui Vaz");
        tapItem(memberList, "Maria Chen");
        // The device contact must have one server record that is in group 302, while contact 204
        // has left it.
        waitFor("the device contact added, once on the server", () -> serverNamed("contacts", "Rui Vaz") != null
                && memberOf(serverNamed("contacts", "Rui Vaz").get("id").getAsString(), "302") && !memberOf("204", "302"));
        // One member added and one removed, so the header count stays at 3.
        waitFor("the members shown", () -> texts(memberList).subList(0, 5).equals(Arrays.asList(
                "GROUP CONTACTS (3)", "Brenda Lopez", "Carlos Diaz", "Rui Vaz", "CONTACTS")));
        // Like the checklist, this removal is left in flight as the screen closes, and its toast
        // must still appear.
        tapItem(memberList, "Carlos Diaz");
        members.finish();
        follow(members);
        waitFor("the answer", () -> "Carlos Diaz removed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * On a large landscape screen the group list stays in the master pane beside the group, and
     * adding a group must refresh that pane in place.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void listPaneKeepsRefreshingBesideAGroup() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        menu(nav, R.id.nav_groups);
        FramePathContainerView master = nav.findViewById(R.id.master_container);
        // The master container swaps its child after the menu click, so the current child is
        // polled.
        waitFor("the list pane", () -> master.getCurrentChild() instanceof GroupListView);
        RecyclerView list = master.getCurrentChild().findViewById(R.id.list);
        item(list, "Customers").performClick();
        shown(nav, GroupView.class);

        menu(nav, R.id.menu_add);
        AddGroupActivity add = followTo(nav, AddGroupActivity.class);
        ((EditText) add.findViewById(R.id.group_name)).setText("Vendors");
        add.findViewById(R.id.top_done_button).performClick();
        followTo(add, EditGroupContactsActivity.class).finish();
        add.finish();
        follow(add);
        // list is still the RecyclerView taken before the add, so the new entry shows the pane
        // refreshed without being rebuilt.
        waitFor("the list pane refreshed", () -> items(list).contains("Vendors"));
    }

    /** Whether the server's contact is in the group. */
    private boolean memberOf(String contactId, String groupId) {
        // Searches the serialized groups field for the group's API path; the trailing slash keeps
        // group 30 from matching "/api/v1/groups/301/".
        return serverRecord("contacts", contactId).get("groups").toString().contains("/api/v1/groups/" + groupId + "/");
    }

    /**
     * Opens the groups screen from the navigation menu and returns its list only after both seeded
     * groups are bound.
     */
    private static RecyclerView openGroups(NavActivity nav) {
        menu(nav, R.id.nav_groups);
        RecyclerView list = shown(nav, GroupListView.class).findViewById(R.id.list);
        waitFor("the groups", () -> items(list).equals(Arrays.asList("Customers", "Suppliers")));
        return list;
    }

    private static String text(View view, int id) {
        // The cast is unchecked, so the id must name a TextView inside the given view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean checked(View row, int id) {
        // The id must name a CheckBox inside the row.
        return ((CheckBox) row.findViewById(id)).isChecked();
    }
}
