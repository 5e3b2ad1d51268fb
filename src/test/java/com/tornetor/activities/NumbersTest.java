/*
 * Exercises adding and confirming forwarding numbers and changing the cell number through the
 * activities. The tests read the verification code the server queued in its outbox, type it into
 * the confirm screen, then check the number's status or the phone_number in the user's settings on
 * the server. A result from a finished screen is handed to its caller with deliverResult. Error
 * cases are read from the latest alert dialog through dialogMessage.
 */
package com.tornetor.activities;

import static com.tornetor.activities.SettingsTest.openFromMenu;
import static com.tornetor.activities.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.ui.NavActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NumbersTest extends StandInTestCase {

    /** The code the server sent to the number. */
    private String codeSentTo(String number) {
        String code = null;
        for (String[] sent : server.outbox()) {
            if (sent[0].equals(number)) code = sent[1].replaceAll("\\D", "");
        }
        return code;
    }

    /**
     * Returns the first entry in the user's numbers array whose number equals the given +1 string,
     * or null when none does.
     */
    private JsonObject number(String number) {
        for (JsonElement n : server.user("alice").getAsJsonArray("numbers")) {
            if (n.getAsJsonObject().get("number").getAsString().equals(number)) return n.getAsJsonObject();
        }
        return null;
    }

    /** Hands a finished activity's result to the one that started it, as the system does. */
    private static void deliverResult(Activity finished, Activity caller) {
        // Uses the finished activity's own starting intent as the request intent, with the result
        // code and data it set before finishing.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Returns the add screen after submitting; the caller follows on to whichever screen the
     * submit opened.
     */
    private AddNumberActivity addNumber(Activity from, String number) {
        from.findViewById(R.id.add_button).performClick();
        AddNumberActivity add = followTo(from, AddNumberActivity.class);
        ((EditText) add.findViewById(R.id.number)).setText(number);
        add.findViewById(R.id.submit_button).performClick();
        return add;
    }

    @Test
    public void addedNumberIsConfirmedWithTheServersCodeAndListed() {
        MessageSettingsActivity messages = MessageSettingsTest.openMessageSettings();
        messages.findViewById(R.id.forwarding_section).performClick();
        SmsForwardingActivity forwarding = followTo(messages, SmsForwardingActivity.class);
        AddNumberActivity add = addNumber(forwarding, "(555) 555-0150");
        ConfirmForwardingNumberActivity confirm = followTo(add, ConfirmForwardingNumberActivity.class);
        // The description shows the number formatted as typed, while the outbox is looked up under
        // its +1 form.
        assertTrue(text(confirm, R.id.description).contains("(555) 555-0150"));
        ((EditText) confirm.findViewById(R.id.number)).setText(codeSentTo("+15555550150"));
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor("the confirmation", confirm::isFinishing);
        assertEquals("confirmed", number("+15555550150").get("status").getAsString());

        // The add screen must finish once it receives the confirm screen's result, which returns
        // the test to the forwarding list.
        deliverResult(confirm, add);
        assertTrue(add.isFinishing());
        ListView list = ((SmsForwardingActivity) follow(add)).findViewById(R.id.devices_list);
        // A count of 3 is the header, the number already listed, and the new one.
        waitFor("the new number listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void cellNumberChangesAfterConfirmation() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.account_section).performClick();
        AccountSettingsActivity account = followTo(settings, AccountSettingsActivity.class);
        account.findViewById(R.id.cell_number_section).performClick();
        ChangeCellNumberActivity change = followTo(account, ChangeCellNumberActivity.class);
        // Another user's cell is refused with the server's reason.
        ((EditText) change.findViewById(R.id.number)).setText("555-555-0102");
        change.findViewById(R.id.send_button).performClick();
        waitFor("the number error", () -> "That number is already registered.".equals(dialogMessage()));
        ((EditText) change.findViewById(R.id.number)).setText("555-555-0177");
        change.findViewById(R.id.send_button).performClick();
        ConfirmForwardingNumberActivity confirm = followTo(change, ConfirmForwardingNumberActivity.class);
        ((EditText) confirm.findViewById(R.id.number)).setText(codeSentTo("+15555550177"));
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor("the confirmation", confirm::isFinishing);
        assertEquals("+15555550177", server.user("alice").getAsJsonObject("settings").get("phone_number").getAsString());
        // Returning to the account screen must refresh the shown cell number from the server.
        follow(confirm);
        waitFor("the new cell number", () -> "(555) 555-0177".equals(text(account, R.id.cell_number)));
    }

    @Test
    public void alreadyConfirmedNumberBecomesTheCellWithoutACode() {
        // Seeds a number already confirmed for the user, so the change screen can switch to it
        // without a code.
        JsonObject own = new JsonObject();
        own.addProperty("id", "605");
        own.addProperty("number", "+15555550160");
        own.addProperty("status", "confirmed");
        server.user("alice").getAsJsonArray("numbers").add(own);
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.account_section).performClick();
        AccountSettingsActivity account = followTo(settings, AccountSettingsActivity.class);
        account.findViewById(R.id.cell_number_section).performClick();
        ChangeCellNumberActivity change = followTo(account, ChangeCellNumberActivity.class);
        ((EditText) change.findViewById(R.id.number)).setText("555-555-0160");
        change.findViewById(R.id.send_button).performClick();
        waitFor("the cell change", change::isFinishing);
        assertEquals("+15555550160", server.user("alice").getAsJsonObject("settings").get("phone_number").getAsString());
        // The empty outbox shows that no verification code was sent.
        assertTrue(server.outbox().isEmpty());
    }

    @Test
    public void wrongCodeAndNumberInUseShowTheServersError() {
        MessageSettingsActivity messages = MessageSettingsTest.openMessageSettings();
        messages.findViewById(R.id.forwarding_section).performClick();
        SmsForwardingActivity forwarding = followTo(messages, SmsForwardingActivity.class);
        AddNumberActivity add = addNumber(forwarding, "(555) 555-0150");
        ConfirmForwardingNumberActivity confirm = followTo(add, ConfirmForwardingNumberActivity.class);
        // A code under four characters is not sent.
        ((EditText) confirm.findViewById(R.id.number)).setText("12");
        confirm.findViewById(R.id.confirm_button).performClick();
        // Chooses a code that differs from the real one: "0000" unless that is the real code, in
        // which case "1111".
        String wrong = codeSentTo("+15555550150").equals("0000") ? "1111" : "0000";
        ((EditText) confirm.findViewById(R.id.number)).setText(wrong);
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor("the code error", () -> "That code is not valid.".equals(dialogMessage()));
        // Exactly one PUT to the numbers endpoint means the two-character attempt never reached
        // the server.
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("PUT /api/v1/numbers/")).count());
        assertEquals("unconfirmed", number("+15555550150").get("status").getAsString());

        // Bob's confirmed cell.
        confirm.finish();
        follow(confirm);
        add.findViewById(R.id.top_back_button).performClick();
        addNumber(follow(add), "(555) 555-0102");
        waitFor("the number error", () -> "That number is already registered.".equals(dialogMessage()));
    }

    /**
     * Returns null when no alert dialog exists or the latest one is no longer showing, so waitFor
     * keeps polling until an error is actually on screen.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
