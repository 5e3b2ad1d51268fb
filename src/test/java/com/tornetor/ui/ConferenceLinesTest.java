/*
 * Walks the conference-line feature reached from the navigation menu. It covers the synced list
 * and its local table, the detail screen's formatting, the invite share and SMS intents, and
 * dialing through the keypad screen. It also covers the fallback when a line id has no stored
 * record. The same line is checked in raw form in the table and in formatted form on screen.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;

import java.util.Arrays;

import flow.Flow;

import org.junit.Test;

public class ConferenceLinesTest extends ShellTestCase {

    @Test
    public void conferenceLinesAreSyncedViewedSharedAndDialed() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        menu(nav, R.id.nav_conference_lines);
        RecyclerView list = shown(nav, ConferenceLineListView.class).findViewById(R.id.list);
        waitFor("the lines", () -> items(list).equals(Arrays.asList("Weekly standup")));
        // The synced line is written to the local table in E.164 form, while the detail screen
        // shows it formatted for display.
        assertEquals(Arrays.asList("+15555550700"), column("SELECT phoneNumber FROM conference_lines"));
        assertEquals("PIN: 4321", text(item(list, 0), R.id.pin));

        item(list, 0).performClick();
        ConferenceLineView view = shown(nav, ConferenceLineView.class);
        assertEquals("Weekly standup", nav.getTitle().toString());
        assertEquals("(555) 555-0700", text(view, R.id.number));
        assertEquals("PIN: 4321", text(view, R.id.pin));

        // Both the share chooser and the SMS intent must carry exactly this invite text.
        String invite = "Join my conference call: dial +15555550700. PIN: 4321";
        view.findViewById(R.id.invite_button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(invite, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        view.findViewById(R.id.message).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        // The SMS intent uses a bare sms: URI with no recipient, so the body extra is its only
        // content.
        assertEquals("sms:", sms.getDataString());
        assertEquals(invite, sms.getStringExtra("sms_body"));

        view.findViewById(R.id.call_button).performClick();
        // Calling hands the raw E.164 number to the keypad screen, not the formatted one shown.
        assertEquals("+15555550700", ((KeypadScreen) top(nav)).numberToDial);

        // A line no longer stored opens no screen: the app goes back to the lines.
        menu(nav, R.id.nav_conference_lines);
        shown(nav, ConferenceLineListView.class);
        // Setting the screen through Flow reaches the detail screen with an id that no list row
        // supplies.
        Flow.get(nav).set(new ConferenceLineScreen("799"));
        waitFor("back at the lines", () -> top(nav) instanceof ConferenceLineListScreen);
        shown(nav, ConferenceLineListView.class);
    }

    /**
     * Reads the text of the child TextView with the given id inside the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
