/*
 * Drives the message settings screens through their UI and checks that each change reaches the
 * user's settings on the inherited server and is shown back on screen. openMessageSettings logs
 * in, opens settings from the nav menu and follows to the message screen. NumbersTest reuses
 * openMessageSettings and row. Each test clicks a section, fills the dialog or list, then polls
 * with waitFor until the server JSON and the on-screen text both match.
 */
package com.tornetor.activities;

import static com.tornetor.activities.SettingsTest.openFromMenu;
import static com.tornetor.activities.SettingsTest.text;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.ui.NavActivity;

import org.junit.Test;

public class MessageSettingsTest extends StandInTestCase {

    /**
     * Package-private so NumbersTest can start from the same screen; each call logs in afresh.
     */
    static MessageSettingsActivity openMessageSettings() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.message_section).performClick();
        return followTo(settings, MessageSettingsActivity.class);
    }

    /**
     * Read again on every poll, so each check sees the server's latest settings object.
     */
    private JsonObject settings() {
        return server.user("alice").getAsJsonObject("settings");
    }

    @Test
    public void signatureAutoResponseAndIncomingSwitchAreStoredOnTheServer() {
        MessageSettingsActivity messages = openMessageSettings();
        messages.findViewById(R.id.signature_section).performClick();
        ((EditText) messages.mDialog.findViewById(R.id.signature)).setText("Alice, Lopez Hardware");
        messages.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the signature", () -> "Alice, Lopez Hardware".equals(settings().get("signature").getAsString())
                && "Alice, Lopez Hardware".equals(text(messages, R.id.signature_status)));

        messages.findViewById(R.id.auto_response_section).performClick();
        ((SwitchCompat) messages.mDialog.findViewById(R.id.value)).setChecked(true);
        ((EditText) messages.mDialog.findViewById(R.id.response)).setText("Closed today, back Monday.");
        messages.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the auto response", () -> "Closed today, back Monday.".equals(settings().get("automated_sms_response").getAsString())
                && "Closed today, back Monday.".equals(text(messages, R.id.auto_response_status)));

        messages.findViewById(R.id.incoming_message_value).performClick();
        waitFor("incoming messages off", () -> settings().get("disable_incoming_sms").getAsBoolean()
                && messages.getString(R.string.settings_message_incoming_off).equals(text(messages, R.id.incoming_message_description)));
    }

    @Test
    public void smsForwardingListsConfirmedNumbersAndForwardsToTheChosenOne() {
        MessageSettingsActivity messages = openMessageSettings();
        messages.findViewById(R.id.forwarding_section).performClick();
        SmsForwardingActivity forwarding = followTo(messages, SmsForwardingActivity.class);
        ListView list = forwarding.findViewById(R.id.devices_list);
        // The header is row 0.
        waitFor("the numbers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // row(list) reads position 1, the first number after the header row.
        assertEquals("(555) 555-0101", text(row(list), R.id.number));

        // Clicking the same row twice toggles forwarding: the first click stores the row's id, the
        // second clears it to JSON null. toString of a Gson string primitive keeps its quotes,
        // which is why the expected value is "\"601\"".
        list.performItemClick(row(list), 1, 0);
        waitFor("forwarding to the number", () -> "\"601\"".equals(settings().get("sms_forwarding").toString())
                && ((CheckBox) row(list).findViewById(R.id.selected)).isChecked());
        list.performItemClick(row(list), 1, 0);
        waitFor("forwarding off", () -> settings().get("sms_forwarding").isJsonNull()
                && !((CheckBox) row(list).findViewById(R.id.selected)).isChecked());
    }

    /**
     * Builds a fresh view for position 1 with no convertView, so checks read the adapter's current
     * state rather than a recycled on-screen row.
     */
    static View row(ListView list) {
        return list.getAdapter().getView(1, null, list);
    }
}
