/*
 * Drives the compose screen end to end: each test logs in, opens compose from the inbox or from a
 * group's screen, fills the recipients widget and the message box, taps send, then checks the
 * screen that follows and the records the test server now holds. The recipients field is
 * comma-separated text made of tokens: contact:<id>, group:<id> or a bare phone number. The tests
 * pin how those tokens map onto the contacts and groups lists that get posted. Every step that
 * depends on background work goes through waitFor with a condition, so assertions read only state
 * that has already appeared.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.models.Contact;
import com.tornetor.widgets.RecipientAutoCompleteWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ComposeTest extends StandInTestCase {

    @Test
    public void composeFromInboxToSuggestedContactReusesItsThread() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        // Waiting for a known inbox row means the thread list has loaded before compose is opened.
        waitFor("the inbox", () -> MessagingTest.row(nav.findViewById(R.id.list), "Maria Chen") != null);
        nav.findViewById(R.id.compose_button).performClick();
        waitFor("the compose screen", () -> nav.findViewById(R.id.recipients) != null);
        RecipientAutoCompleteWidget to = nav.findViewById(R.id.recipients);
        // The field is focused before the typed prefix is appended so that it filters as text
        // arrives; the test then waits for exactly one match in the adapter before opening the
        // drop-down.
        to.requestFocus();
        to.getText().append("Mari");
        waitFor("the suggestion", () -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        // Picking the first popup row replaces the typed prefix with that contact's token and a
        // trailing comma; performItemClick returns false if the popup has no such row.
        assertTrue(shadowOf(app).getLatestListPopupWindow().performItemClick(0));
        assertEquals("contact:204,", to.getText().toString());
        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("Invoice sent.");
        nav.findViewById(R.id.send_button).performClick();

        // Sending to a single contact who already has a thread opens that existing thread instead
        // of creating one.
        waitFor("thread 402 opened", () -> nav.findViewById(R.id.messages_list) != null);
        RecyclerView messages = nav.findViewById(R.id.messages_list);
        waitFor("the sent message", () -> MessagingTest.texts(messages).contains("Invoice sent."));
        // The server stores the text with a trailing newline added. The thread count staying at
        // three shows that no thread was created.
        assertEquals("Invoice sent.\n", MessagingTest.lastText(server.user("alice"), "402"));
        assertEquals(3, server.user("alice").getAsJsonArray("threads").size());
    }

    @Test
    public void composeFromGroupScreenToGroupAndNumberCreatesThread() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        shadowOf(nav).clickMenuItem(R.id.nav_groups);
        RecyclerView groups = nav.findViewById(R.id.list);
        waitFor("the group Customers", () -> MessagingTest.row(groups, R.id.group_name, "Customers") != null);
        MessagingTest.row(groups, R.id.group_name, "Customers").performClick();
        waitFor("the group screen", () -> nav.findViewById(R.id.message_group_button) != null);
        nav.findViewById(R.id.message_group_button).performClick();
        waitFor("the compose screen", () -> nav.findViewById(R.id.recipients) != null);
        RecipientAutoCompleteWidget to = nav.findViewById(R.id.recipients);
        // Compose opened from a group's screen is prefilled with that group's token, so the typed
        // number is appended after it; the trailing comma closes the number as a token.
        assertEquals("group:301,", to.getText().toString());
        to.getText().append("(555) 555-0299,");
        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("Open late today.");
        nav.findViewById(R.id.send_button).performClick();

        waitFor("the new thread opened", () -> nav.findViewById(R.id.messages_list) != null);
        RecyclerView messages = nav.findViewById(R.id.messages_list);
        waitFor("the sent message", () -> MessagingTest.texts(messages).contains("Open late today."));
        // Index 3 is the fourth thread, the one this send created after the three seeded threads.
        JsonObject thread = server.user("alice").getAsJsonArray("threads").get(3).getAsJsonObject();
        assertEquals("[\"301\"]", thread.get("groups").toString());
        // The bare number is normalised to E.164 form: (555) 555-0299 becomes +15555550299. It is
        // then stored as a contact whose id the new thread lists.
        assertEquals("+15555550299", MessagingTest.contact(server.user("alice"), thread.getAsJsonArray("contacts").get(0).getAsString())
                .get("number").getAsString());
        // The title joins the recipients' display names, with the number before the group name.
        assertEquals("(555) 555-0299, Customers", nav.getTitle().toString());
    }

    @Test
    public void recipientsParseIntoContactsGroupsAndNumbersAndNoneIsRefused() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        waitFor("the inbox", () -> MessagingTest.row(nav.findViewById(R.id.list), "Maria Chen") != null);
        nav.findViewById(R.id.compose_button).performClick();
        waitFor("the compose screen", () -> nav.findViewById(R.id.recipients) != null);
        RecipientAutoCompleteWidget to = nav.findViewById(R.id.recipients);
        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("Hello");

        // With the recipients field empty, send shows the no-recipients toast and posts nothing,
        // so no message body is recorded.
        nav.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.compose_no_recipients), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastBody("POST /api/v1/messages/"));

        // One token of each kind plus a word that is none of them. The contact id and the
        // normalised number go into contacts in typed order, the group id goes into groups, and
        // the unmatched word is left out without blocking the send.
        to.getText().append("contact:204, group:302, 555.555.0298, nobody,");
        nav.findViewById(R.id.send_button).performClick();
        waitFor("the message posted", () -> server.lastBody("POST /api/v1/messages/") != null);
        JsonObject body = JsonParser.parseString(server.lastBody("POST /api/v1/messages/")).getAsJsonObject();
        assertEquals("[\"204\",\"+15555550298\"]", body.get("contacts").toString());
        assertEquals("[\"302\"]", body.get("groups").toString());
        // The posted text gets a trailing newline appended.
        assertEquals("Hello\n", body.get("text").getAsString());
    }

    @Test
    public void composeToPhoneContactSavesItOnServerBeforeSending() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        waitFor("the inbox", () -> MessagingTest.row(nav.findViewById(R.id.list), "Maria Chen") != null);
        // A contact the app read from the phone's address book.
        Contact.insertLocal(app, "77", "Zed Phone", "555-555-0277", null);
        nav.findViewById(R.id.compose_button).performClick();
        waitFor("the compose screen", () -> nav.findViewById(R.id.recipients) != null);
        RecipientAutoCompleteWidget to = nav.findViewById(R.id.recipients);
        to.requestFocus();
        to.getText().append("Zed");
        waitFor("the suggestion", () -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        shadowOf(app).getLatestListPopupWindow().performItemClick(0);
        // A phone-book contact's token carries the local- prefix on its id, because it has no
        // server id yet.
        assertEquals("contact:local-77,", to.getText().toString());
        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("Hi Zed");
        nav.findViewById(R.id.send_button).performClick();

        waitFor("the new thread opened", () -> nav.findViewById(R.id.messages_list) != null);
        // The send creates the contact on the server first, so the new thread's first contact id
        // resolves to a server record that carries the phone-book name.
        JsonObject thread = server.user("alice").getAsJsonArray("threads").get(3).getAsJsonObject();
        JsonObject contact = MessagingTest.contact(server.user("alice"), thread.getAsJsonArray("contacts").get(0).getAsString());
        assertEquals("Zed Phone", contact.get("name").getAsString());
        assertEquals("Hi Zed\n", MessagingTest.lastText(server.user("alice"), thread.get("id").getAsString()));
    }
}
