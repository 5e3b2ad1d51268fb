/*
 * Checks how logged-in screens react to the account's plan and usage. The "erin" account ends up
 * on UpgradeActivity after login. checkSession on the plan, view-plan and card screens starts
 * nothing, while on settings it sends the user to the plans. The "alice" account stays in the nav
 * shell. The usage tests raise counters in the server's plan_usage before login and expect the
 * upgrade dialog, and one test calls the UserSettings percent checks directly on hand-built JSON.
 */
package com.tornetor.activities;

import static com.tornetor.activities.BillingTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.models.user.DaggerTorneTorUserComponent;
import com.tornetor.models.user.UserSettings;
import com.tornetor.ui.NavActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The plan checks of the logged-in screens: the plan-100 gate and the usage limits.
 */
public class PlanChecksTest extends StandInTestCase {

    @Test
    public void anEnterpriseOnPlan100IsSentToThePlans() {
        UpgradeActivity upgrade = logInToPlans("erin", "erin-pass-1");
        // Reaching the plans this way shows no dialog on the upgrade screen.
        assertNull(upgrade.mDialog);
    }

    @Test
    public void theGateSkipsTheBillingScreens() {
        UpgradeActivity upgrade = logInToPlans("erin", "erin-pass-1");
        ListView list = upgrade.findViewById(R.id.list_view);
        // Waits for all 5 plans to load before a row can be clicked.
        waitFor("the plans", () -> list.getAdapter().getCount() == 5);
        // Each billing screen runs checkSession itself; finding no started activity shows that the
        // gate lets these screens through.
        upgrade.checkSession();
        assertNoActivityStarted();
        BillingTest.clickRow(list, 1);
        ViewPlanActivity view = followTo(upgrade, ViewPlanActivity.class);
        view.checkSession();
        assertNoActivityStarted();
        view.findViewById(R.id.monthly_buy).performClick();
        CreditCardActivity card = followTo(view, CreditCardActivity.class);
        card.checkSession();
        assertNoActivityStarted();

        // Any other logged-in screen sends the user to the plans.
        card.finish();
        // Closing the card and view-plan screens leaves the upgrade screen, and finishing that
        // returns to the nav shell.
        follow(card).finish();
        Activity nav = follow(upgrade);
        assertTrue(nav instanceof NavActivity);
        shadowOf(nav).clickMenuItem(R.id.nav_settings);
        SettingsActivity settings = followTo(nav, SettingsActivity.class);
        settings.checkSession();
        // checkSession on settings must have queued UpgradeActivity as the next started activity.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherPlanStaysInTheShell() {
        logIn("alice", "alice-pass-1");
        // Waits for the accounts request so the shell's refreshes have run before settle and the
        // final check.
        waitFor("the shell's refreshes", () -> server.requests().contains("GET /api/v2/accounts/1/"));
        settle();
        assertNoActivityStarted();
    }

    @Test
    public void usageNearTheLimitsShowsTheUpgradeDialog() {
        // Against the 5000-message limit shown on the profile, 4000 is exactly 80 %, which the
        // threshold counts as reached.
        usage("alice").addProperty("messages", 4000);
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView threads = nav.findViewById(R.id.list);
        // The inbox must finish loading its 3 threads before the next inbox load can trigger the
        // prompt.
        waitFor("the inbox", () -> threads.getAdapter() != null && threads.getAdapter().getItemCount() == 3);
        settle();
        // The next inbox load, once messages are loaded, prompts at 80 % of the messages.
        shadowOf(nav).clickMenuItem(R.id.nav_contacts);
        shadowOf(nav).clickMenuItem(R.id.nav_inbox);
        waitFor("the prompt", () -> nav.mDialog != null && nav.mDialog.isShowing());
        assertEquals(app.getString(R.string.upgrade_80_percent_title), shadowOf(nav.mDialog).getTitle().toString());

        nav.mDialog.findViewById(R.id.view_all_plans_button).performClick();
        assertTrue(followTo(nav, UpgradeActivity.class) instanceof UpgradeActivity);
    }

    @Test
    public void aCallWithAllMinutesUsedShowsTheUpgradeDialog() {
        // 2000 equals the 2000-minute limit shown on the profile, so every minute is used.
        usage("alice").addProperty("voice_minutes", 2000);
        NavActivity nav = logIn("alice", "alice-pass-1");
        shadowOf(nav).clickMenuItem(R.id.nav_keypad);
        // Looks up each key id by name (key_4, key_1, and so on) and taps the digits one by one.
        for (char digit : "4155550123".toCharArray()) {
            nav.findViewById(app.getResources().getIdentifier("key_" + digit, "id", app.getPackageName())).performClick();
        }
        nav.findViewById(R.id.call).performClick();
        // The dialog must already be showing right after the tap, with no waiting.
        assertTrue(nav.mDialog.isShowing());

        assertEquals(app.getString(R.string.upgrade_over_minutes),
                ((TextView) nav.mDialog.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void usageThresholdsAreThePercentOfTheLimitAndUnlimitedNeverCounts() throws Exception {
        UserSettings settings = DaggerTorneTorUserComponent.builder()
                .applicationComponent(app.getComponent()).build().userSettings();

        // 1600 of 2000 minutes is 80 %, so it is over 80 but not 100; 3999 of 5000 messages is
        // 79.98 %, just under 80.
        settings.setJson(usage(1600, 2000, 3999, 5000));
        assertTrue(settings.isOverMinutesPercent(80));
        assertFalse(settings.isOverMinutesPercent(100));
        assertFalse(settings.isOverMessagesPercent(80));

        // At exactly the limit, 2000 of 2000 passes the 100 check and 4000 of 5000 passes the 80
        // check, so reaching the threshold counts as being over it.
        settings.setJson(usage(2000, 2000, 4000, 5000));
        assertTrue(settings.isOverMinutesPercent(100));
        assertTrue(settings.isOverMessagesPercent(80));

        // With a limit of -1, even 9000 used crosses neither threshold.
        settings.setJson(usage(9000, -1, 9000, -1));
        assertFalse(settings.isOverMinutesPercent(100));
        assertFalse(settings.isOverMessagesPercent(80));
    }

    /**
     * Builds the plan_usage shape these checks read, with the limits under current_plan and the
     * used counts beside it.
     */
    private static JSONObject usage(int minutes, int minutesLimit, int messages, int messagesLimit) throws Exception {
        return new JSONObject().put("plan_usage", new JSONObject()
                .put("current_plan", new JSONObject().put("plan_id", 116)
                        .put("voice_minutes", minutesLimit).put("messages", messagesLimit))
                .put("voice_minutes", minutes).put("messages", messages));
    }

    /**
     * Returns the server's live object, so properties added here change what the next login
     * receives.
     */
    private JsonObject usage(String user) {
        return server.user(user).getAsJsonObject("settings").getAsJsonObject("plan_usage");
    }

    /** Logs in through the login screen; the shell opens and sends the user on to the plans. */
    private static UpgradeActivity logInToPlans(String username, String password) {
        // Starts from launch rather than logIn, so the redirect to the plans happens as part of
        // the test's own login.
        Activity activity = launch();
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor("the login screen", () -> activity.findViewById(R.id.username) != null);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.log_in_with_tornetor).performClick();
        Activity top = followTo(activity, NavActivity.class);
        // The screen found by followTo may already be the upgrade screen; otherwise the test
        // follows one step further.
        return top instanceof UpgradeActivity ? (UpgradeActivity) top : followTo(top, UpgradeActivity.class);
    }

    private static void assertNoActivityStarted() {
        // peek leaves the started-activity queue intact, so a later getNextStartedActivity still
        // sees the entry.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
