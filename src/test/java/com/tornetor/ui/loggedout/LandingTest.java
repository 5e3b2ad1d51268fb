/*
 * Launches the app logged out and follows each alternative entry from the landing screen. The
 * sign-up button starts a browser intent and sets up a new-number notice that appears after the
 * first login. The Google button shows an error when Play services are absent. The employee
 * environment picker rewrites the API host before a normal login. The tests read their results
 * from started intents, dialogs and saved prefs.
 */
package com.tornetor.ui.loggedout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.Settings;
import com.tornetor.StandInTestCase;
import com.tornetor.activities.InitialActivity;
import com.tornetor.models.Onboarding;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.EnvironmentManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The landing screen's other ways in: sign-up, Google sign-in, and the environment picker. */
public class LandingTest extends StandInTestCase {

    @Test
    public void signUpOpensTheSignUpPage() {
        // A browser is registered for the sign-up URL so that the view intent has an activity to
        // resolve to.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/signup"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);

        Activity activity = launch();
        activity.findViewById(R.id.sign_up_button).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(server.url() + "/signup", started.getDataString());
        // Signing up only sets the onboarding flag; the number dialog appears later, in the shell.
        assertTrue(Onboarding.getInstance(app).showNewNumberDialog());

        // The first visit after it tells the user their number, once the profile has loaded. A
        // shell left before that, on a slow server, tells nothing; the next one does.
        submitLogIn(activity, "bob", "bob-pass-1");
        waitFor("the shell", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The server's data lock is held while the shell is entered and left, so any request that
        // locks the same data cannot answer before the shell is gone.
        synchronized (server.data()) {
            follow(activity).onBackPressed();
            follow(activity);
        }
        // The next launch opens a shell that loads the profile, and this shell must show the
        // notice.
        launch();
        String told = app.getString(R.string.new_number_text) + " +15555550002";
        waitFor("the new number", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(told));
        // Counting every dialog shown so far proves the notice appeared once in total, not once
        // for each shell.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && told.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count());
    }

    @Test
    public void googleSignInShowsWhatTheCodeShowsForPlayServicesAnswer() {
        Activity activity = launch();
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor("the login screen", () -> activity.findViewById(R.id.log_in_with_google) != null);

        activity.findViewById(R.id.log_in_with_google).performClick();

        // Play services are not installed under Robolectric, so the screen asks for them.
        assertEquals(app.getString(R.string.google_play_required),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void employeeDevicePicksAnEnvironment() {
        // The employee flag is kept in permanent prefs under the manager's tag; with it set, the
        // launch stops at the environment picker in InitialActivity.
        AndroidUtils.saveToPermanentPrefs(app, EnvironmentManager.TAG, EnvironmentManager.EMPLOYEE_OWNED_DEVICE, true);
        Activity activity = launch();
        assertTrue(activity instanceof InitialActivity);

        ListView picker = activity.findViewById(R.id.environment_picker);
        assertEquals(EnvironmentManager.getAll().size(), picker.getAdapter().getCount());
        // Picking S1 sets the global host and stores the picked index under lastUsed.
        shadowOf(picker).performItemClick(EnvironmentManager.S1);

        assertEquals(EnvironmentManager.getAll().get(EnvironmentManager.S1).hostApiUrl, Settings.HOST);
        assertEquals(EnvironmentManager.S1, AndroidUtils.getIntFromPermanentPrefs(app, EnvironmentManager.TAG, "lastUsed"));
        assertEquals("S1", EnvironmentManager.getLastEnvironment(app).toString());

        // Switched back to the stand-in, the user logs in and the shell syncs the user's threads.
        pointAt(app, server);
        // The host is first pointed back at the test server; otherwise the login would go to S1's
        // host.
        activity.findViewById(R.id.login_button).performClick();
        RecyclerView inbox = logIn(follow(activity), "alice", "alice-pass-1").findViewById(R.id.list);
        // Three threads is the inbox this user holds on the test server, the same count LoginTest
        // checks.
        waitFor("the server's threads", () -> inbox.getAdapter() != null && inbox.getAdapter().getItemCount() == 3);
    }
}
