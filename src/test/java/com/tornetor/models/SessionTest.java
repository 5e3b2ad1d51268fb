/*
 * Exercises the user session across a restart, log-out, a rejected session and a second log-in,
 * each through logIn and the app's real screens. Request checks read server.requests(), a list of
 * "METHOD path" strings in arrival order, so count and subList can tell which calls came when.
 */
package com.tornetor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.activities.SettingsActivity;
import com.tornetor.net.KazooApi;
import com.tornetor.ui.MessagingTest;
import com.tornetor.ui.NavActivity;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;
import com.tornetor.util.AndroidUtils;

import org.junit.Test;

public class SessionTest extends StandInTestCase {

    @Test
    public void restartWithSavedSessionOpensShellAndLoadsUserModels() {
        logIn("alice", "alice-pass-1");
        // Counted before the restart, so an equal count afterwards shows the saved session was
        // reused without a new auth request.
        int logins = count("POST /api/v1/auth/");

        // A new start of the app: the graph is built again and the session loaded from storage.
        app.onCreate();
        pointAt(app, server);
        // Only requests made after this point are searched below, so calls from the first log-in
        // cannot satisfy the waits.
        int before = server.requests().size();
        Activity activity = launch();

        assertTrue(activity instanceof NavActivity);
        assertEquals(logins, count("POST /api/v1/auth/"));
        for (String call : new String[] {"GET /api/v1/settings/", "GET /api/v2/profile/",
                "GET /api/v1/enterprises/1/", "GET /api/v2/accounts/1/"}) {
            waitFor(call, () -> server.requests().subList(before, server.requests().size()).contains(call));
        }
        waitFor("the user models", () -> "alice".equals(app.getSession().getUserComponent().userProfile().getUsername()));
        assertEquals("Alice Lopez", app.getSession().getUserComponent().userSettings().getName());
        assertEquals(UserSession.State.LOGGED_IN, app.getSession().getState());
    }

    @Test
    public void logOutFromSettingsClearsUserDataAndReturnsToLanding() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        // Waiting until the credentials are stored makes the empty value checked after log-out
        // come from clearing them, not from their never having been saved.
        waitFor("the stored Kazoo password", () -> !KazooApi.mKazooCredentials.isEmpty());
        LoggedOutFlowActivity landing = logOut(nav);

        assertNull(app.getSession().getUserId());
        assertEquals("{}", AndroidUtils.getFromUserPrefs(app, "UserSettings", "json"));
        assertEquals("", AndroidUtils.getFromUserPrefs(app, "KazooApi", "KazooApi.kazooCredentials"));
        assertTrue(server.requests().contains("POST /ajax/notification_unregistration"));
        assertTrue(landing.findViewById(R.id.log_in_button) != null);
    }

    @Test
    public void unauthorizedReplyWhileLoggedInLogsOut() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        // After this the server rejects the old session, so the next request the app sends with it
        // gets an unauthorized reply, which must end on the landing screen.
        server.endSessions();

        shadowOf(nav).clickMenuItem(R.id.nav_settings);
        landing(followTo(nav, SettingsActivity.class));

        // The state is checked in the permanent preferences, so the logged-out state must be saved
        // and not only held in memory.
        assertEquals("LOGGED_OUT", AndroidUtils.getFromPermanentPrefs(app, "UserSession", "state"));
    }

    @Test
    public void loggingInAgainGivesTheScreensTheNewSession() {
        // The signature is changed on the server before any log-in; the sent text below must end
        // with it, taken from the settings of the session built at the second log-in.
        server.user("alice").getAsJsonObject("settings").addProperty("signature", "Alice, Lopez Hardware");
        logOut(logIn("alice", "alice-pass-1"));

        NavActivity nav = logIn("alice", "alice-pass-1");
        waitFor("her settings", () -> "Alice, Lopez Hardware".equals(app.getSession().getUserComponent().userSettings().getSignature()));
        RecyclerView messages = MessagingTest.openThread(nav, "Brenda Lopez");
        waitFor("the thread's messages", () -> MessagingTest.texts(messages).size() == 3);
        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("See you at 10");
        nav.findViewById(R.id.send_button).performClick();
        waitFor("the message signed", () -> MessagingTest.lastText(server.user("alice"), "401").equals("See you at 10\nAlice, Lopez Hardware"));
    }

    /** Logs out from the settings screen, and returns the landing screen. */
    private LoggedOutFlowActivity logOut(NavActivity nav) {
        shadowOf(nav).clickMenuItem(R.id.nav_settings);
        SettingsActivity settings = followTo(nav, SettingsActivity.class);
        settings.findViewById(R.id.logout_section).performClick();
        return landing(settings);
    }

    private LoggedOutFlowActivity landing(Activity from) {
        // Waits until the activity started from the given one is the landing screen, then follows
        // to it again to return it.
        waitFor("the landing screen", () -> follow(from) instanceof LoggedOutFlowActivity);
        return (LoggedOutFlowActivity) follow(from);
    }

    /**
     * Counts requests exactly equal to the call string; a path with a different suffix does not
     * count.
     */
    private int count(String call) {
        int n = 0;
        for (String request : server.requests()) {
            n += request.equals(call) ? 1 : 0;
        }
        return n;
    }
}
