/*
 * Drives the logged-in shell's navigation drawer by clicking menu items and checks which view
 * fills the container. It also checks that back steps through the history in order and that
 * reopening a screen already in the history returns to it. The last three items open separate
 * activities instead, and each is checked through the activity the click starts.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.activities.ProfileActivity;
import com.tornetor.activities.SettingsActivity;
import com.tornetor.activities.SupportSettingsActivity;

import org.junit.Test;

public class NavigationTest extends StandInTestCase {

    @Test
    public void menuReachesEveryTopLevelScreen() {
        NavActivity nav = logIn("alice", "alice-pass-1");

        assertEquals(InboxView.class, shown(nav).getClass());
        open(nav, R.id.nav_contacts, ContactListView.class);
        open(nav, R.id.nav_groups, GroupListView.class);
        // Back leaves the screens in the order they were opened.
        nav.onBackPressed();
        // Back pops the group list, so the container must show the contact list again; the test
        // polls for it rather than checking at once.
        waitFor("the contacts again", () -> shown(nav) instanceof ContactListView);
        open(nav, R.id.nav_keypad, KeypadView.class);
        open(nav, R.id.nav_speed_dial, SpeedDialView.class);
        open(nav, R.id.nav_conference_lines, ConferenceLineListView.class);
        // The inbox is already in the history, so going there again goes back to it.
        open(nav, R.id.nav_inbox, InboxView.class);
        assertEquals(app.getString(R.string.inbox_title), nav.getTitle().toString());
        nav.onBackPressed();
        // After the reopen the inbox is at the bottom of the history, so one more back finishes
        // the activity instead of showing another screen.
        assertTrue(nav.isFinishing());

        // A fresh launch is needed because the first activity is finishing.
        NavActivity again = (NavActivity) launch();
        shadowOf(again).clickMenuItem(R.id.nav_settings);
        assertTrue(follow(again) instanceof SettingsActivity);
        shadowOf(again).clickMenuItem(R.id.nav_profile);
        assertTrue(follow(again) instanceof ProfileActivity);
        shadowOf(again).clickMenuItem(R.id.nav_support);
        assertTrue(follow(again) instanceof SupportSettingsActivity);
    }

    private static void open(NavActivity nav, int item, Class<? extends View> view) {
        shadowOf(nav).clickMenuItem(item);
        waitFor(view.getSimpleName(), () -> view.isInstance(shown(nav)));
    }

    /**
     * The container holds one child at a time, so index 0 is the screen on show, or null if the
     * container is empty.
     */
    private static View shown(NavActivity nav) {
        return ((ViewGroup) nav.findViewById(R.id.container)).getChildAt(0);
    }
}
