/*
 * Drives the billing screens end to end through the running app. Each test logs in, goes from the
 * navigation menu to settings and the plan list, and from there to a plan's page or the card
 * screen. Assertions read both the screens and the test server: the requests it logged, the bodies
 * it received and the account record it keeps. The static helpers build on one another in that
 * order, and other test classes reuse them. The outcome for each user follows from the account the
 * server holds for alice, bob or dave.
 */
package com.tornetor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.ui.NavActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Plans and billing from the app's start: the plan list, a plan's page, the card screen, and
 * what the unpaid stand-in answers.
 */
public class BillingTest extends StandInTestCase {

    @Test
    public void planListShowsPricesAndSalesPlansDialSales() {
        UpgradeActivity upgrade = openPlans("alice", "alice-pass-1");
        ListView list = upgrade.findViewById(R.id.list_view);

        // The plan list also asks for hidden plans. The rows checked below follow the order the
        // adapter keeps.
        assertTrue(server.requests().contains("GET /api/v2/plans?with_hidden=1"));
        assertEquals("Starter", rowText(list, 0, R.id.name));
        assertEquals("$0.00/mo", rowText(list, 0, R.id.price));
        assertEquals("Team", rowText(list, 1, R.id.name));
        assertEquals("$29.00/mo", rowText(list, 1, R.id.price));
        assertEquals("Most popular.", rowText(list, 2, R.id.description));
        // Only the third row shows the popular badge; rows without it hide the badge as GONE.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.popular).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.popular).getVisibility());
        // A plan sold only through sales shows the call-sales label where other rows show a price.
        assertEquals(app.getString(R.string.upgrade_call_sales), rowText(list, 3, R.id.price));
        // No dialog means alice may upgrade, whereas bob and dave get an error dialog at this
        // point.
        assertNull(upgrade.mDialog);

        // A sales-only plan dials sales instead of opening its page.
        clickRow(list, 3);
        // The row click starts a dial intent rather than one of the app's screens, and the shadow
        // application records it as the next started activity.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.sales_phone_number), dial.getDataString());
    }

    @Test
    public void choosingAPlanOnAnUnpaidAccountGoesToTheCardScreen() {
        ViewPlanActivity view = openPlan("alice", "alice-pass-1", 1);
        assertEquals("Team", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("$29.00 per month", ((TextView) view.findViewById(R.id.monthly_price)).getText().toString());
        ListView features = view.findViewById(R.id.feature_list);
        assertEquals("1000 minutes a month", features.getAdapter().getItem(1));

        view.findViewById(R.id.monthly_buy).performClick();
        // The buy button first sends the plan change. On this unpaid account the app then opens
        // the card screen and finishes the plan page.
        CreditCardActivity card = followTo(view, CreditCardActivity.class);

        assertTrue(server.requests().contains("PUT /api/v2/accounts/1/plan/"));
        // The body carries plan id 115 as a string, yet payment_plan_id stays 116. It changes to
        // 115 only in the card-on-file test below.
        assertEquals("{\"planId\":\"115\"}", server.lastBody("PUT /api/v2/accounts/1/plan/"));
        assertTrue(view.isFinishing());
        assertEquals("Team plan", ((TextView) card.findViewById(R.id.plan_name)).getText().toString());
        assertEquals("$29.00 per month", ((TextView) card.findViewById(R.id.price)).getText().toString());
        assertEquals(116, server.enterprise("1").get("payment_plan_id").getAsInt());
    }

    @Test
    public void aValidCardFailsAtStripeOfflineAndThePlanStays() {
        CreditCardActivity card = openCardScreen("alice", "alice-pass-1");
        fillCard(card, "Alice Lopez", "4242424242424242", "12/30", "123", "94110");
        // The number field groups the digits in fours as they are set.
        assertEquals("4242 4242 4242 4242", text(card, R.id.card_number));

        card.findViewById(R.id.submit).performClick();
        // Submitting first shows a progress dialog, and the wait ends when a different dialog
        // replaces it.
        assertTrue(card.mDialog instanceof ProgressDialog);
        waitFor("the Stripe error", () -> card.mDialog != null && !(card.mDialog instanceof ProgressDialog));

        assertEquals(app.getString(R.string.generic_error), shadowOf(card.mDialog).getTitle().toString());
        assertTrue(shadowOf(card.mDialog).getMessage().toString().contains("Stripe"));
        // No card PUT reached the server, so the failure came from the Stripe step. Neither the
        // plan nor the empty customerId changed.
        assertFalse(server.requests().contains("PUT /api/v2/accounts/1/card/"));
        assertEquals(116, server.enterprise("1").get("payment_plan_id").getAsInt());
        assertEquals("", server.enterprise("1").get("customerId").getAsString());
    }

    @Test
    public void aDeclinedCardShowsTheDeclineAndChangesNothing() {
        CreditCardActivity card = openCardScreen("alice", "alice-pass-1");
        // Stripe's part: the token it would have handed back.
        card.upgradeWithCard("tok_declined");
        waitFor("the decline", () -> card.mDialog != null && card.mDialog.isShowing());

        assertEquals("{\"token\":\"tok_declined\"}", server.lastBody("PUT /api/v2/accounts/1/card/"));
        assertEquals(app.getString(R.string.credit_card_failed_title), shadowOf(card.mDialog).getTitle().toString());
        assertEquals(app.getString(R.string.credit_card_failed_declined), shadowOf(card.mDialog).getMessage().toString());
        // The only plan PUT is the one openCardScreen sent, so a decline does not resend the plan
        // change.
        assertEquals(1, countRequests("PUT /api/v2/accounts/1/plan/"));
        assertEquals(116, server.enterprise("1").get("payment_plan_id").getAsInt());
    }

    @Test
    public void aCardOnFileChangesThePlanAndRestarts() {
        // The test's part: the account already pays by card.
        server.enterprise("1").addProperty("customerId", "cus_onfile");
        ViewPlanActivity view = openPlan("alice", "alice-pass-1", 1);

        view.findViewById(R.id.monthly_buy).performClick();
        // With a customer on file, the same click changes the plan to 115 straight away. It also
        // shows the success toast and restarts from InitialActivity, landing on the navigation
        // screen.
        Activity restarted = followTo(view, InitialActivity.class);

        assertEquals(115, server.enterprise("1").get("payment_plan_id").getAsInt());
        assertEquals(app.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());
        assertTrue(restarted instanceof NavActivity);
    }

    @Test
    public void anUnknownPlanShowsTheServersReason() {
        ViewPlanActivity view = openPlan("alice", "alice-pass-1", 1);
        // Dropping an entry from the server's plan list after the page has loaded makes the later
        // plan request fail. The dialog then shows the server's own message, and the page stays
        // open.
        server.data().getAsJsonArray("plans").remove(3);

        view.findViewById(R.id.monthly_buy).performClick();
        waitFor("the error", () -> view.mDialog != null && !(view.mDialog instanceof ProgressDialog));

        assertEquals(app.getString(R.string.credit_card_failed_title), shadowOf(view.mDialog).getTitle().toString());
        assertEquals("That plan does not exist.", shadowOf(view.mDialog).getMessage().toString());
        assertFalse(view.isFinishing());
    }

    @Test
    public void aSuspendedUserIsToldAndSentBack() {
        UpgradeActivity upgrade = openPlans("dave", "dave-pass-1");
        String title = app.getString(R.string.upgrade_error_suspended_title);
        waitFor("the suspended error", () -> upgrade.mDialog != null && upgrade.mDialog.isShowing());
        // Every settings refresh rebinds the screen; the error stays up until the user closes it.
        waitFor("the refreshes", () -> countRequests("GET /api/v1/enterprises/1/users/104/") >= 1);
        // Half a second more lets further refreshes land, showing that none of them closes the
        // dialog or the screen.
        settle();
        assertFalse(upgrade.isFinishing());
        assertTrue(upgrade.mDialog.isShowing());
        assertEquals(title, shadowOf(upgrade.mDialog).getTitle().toString());

        // The positive button finishes the plan list and leads back to settings.
        upgrade.mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", upgrade::isFinishing);
        assertTrue(follow(upgrade) instanceof SettingsActivity);
    }

    @Test
    public void aUserWhoIsNotAnAdministratorIsToldAndMayLogOut() {
        UpgradeActivity upgrade = openPlans("bob", "bob-pass-1");
        // The error dialog is already up when openPlans returns, because the plans have loaded by
        // then.
        AlertDialog dialog = upgrade.mDialog;
        assertEquals(app.getString(R.string.upgrade_error_managed_title), shadowOf(dialog).getTitle().toString());

        // The negative button logs out. The app restarts at InitialActivity without reaching the
        // navigation screen, and the session keeps no user id.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity out = followTo(upgrade, InitialActivity.class);
        assertFalse(out instanceof NavActivity);
        assertNull(app.getSession().getUserId());
    }

    // ----- Helpers -----

    /** Logs in and opens the plan list from the settings, with the plans synced. */
    static UpgradeActivity openPlans(String user, String password) {
        NavActivity nav = logIn(user, password);
        // Settings opens only once the profile holds a user id, so the screens after it see the
        // logged-in user.
        waitFor("the profile", () -> !app().getSession().getUserComponent().userProfile().getUserId().isEmpty());
        shadowOf(nav).clickMenuItem(R.id.nav_settings);
        SettingsActivity settings = followTo(nav, SettingsActivity.class);
        settings.findViewById(R.id.upgrade_button).performClick();
        UpgradeActivity upgrade = followTo(settings, UpgradeActivity.class);
        ListView list = upgrade.findViewById(R.id.list_view);
        // The server's data yields five rows, and the tests index them from 0, with row 1 the Team
        // plan.
        waitFor("the plans", () -> list.getAdapter().getCount() == 5);
        return upgrade;
    }

    /** Opens the page of the plan in the given row. */
    static ViewPlanActivity openPlan(String user, String password, int position) {
        UpgradeActivity upgrade = openPlans(user, password);
        clickRow(upgrade.findViewById(R.id.list_view), position);
        return followTo(upgrade, ViewPlanActivity.class);
    }

    /** Chooses the Team plan, which the unpaid account answers with the card screen. */
    static CreditCardActivity openCardScreen(String user, String password) {
        ViewPlanActivity view = openPlan(user, password, 1);
        view.findViewById(R.id.monthly_buy).performClick();
        return followTo(view, CreditCardActivity.class);
    }

    /**
     * Sets all five card fields at once. An empty string clears a field, which the validation
     * tests use to leave later fields wrong.
     */
    static void fillCard(CreditCardActivity card, String name, String number, String date, String cvc, String zip) {
        ((TextView) card.findViewById(R.id.name_on_card)).setText(name);
        ((TextView) card.findViewById(R.id.card_number)).setText(number);
        ((TextView) card.findViewById(R.id.date)).setText(date);
        ((TextView) card.findViewById(R.id.cvc)).setText(cvc);
        ((TextView) card.findViewById(R.id.zip)).setText(zip);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh row view with nothing to recycle. The text read is
        // therefore what the adapter binds for that position, whether or not the row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        // Passes that fresh row, its position and the adapter's item id to performItemClick, which
        // runs the list's item-click listener as a tap would.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static com.tornetor.Application app() {
        // The static helpers cannot reach the test case's app field, so they take the application
        // from Robolectric.
        return (com.tornetor.Application) RuntimeEnvironment.getApplication();
    }

    /** Runs the app for half a second, so that answers and events on their way arrive. */
    static void settle() {
        // waitFor only polls a condition, so a clock deadline turns it into a fixed half-second
        // pause.
        long end = System.currentTimeMillis() + 500;
        waitFor("half a second", () -> System.currentTimeMillis() > end);
    }

    private int countRequests(String request) {
        int count = 0;
        // Holds the list's monitor while iterating. Only exact strings count, so the same path
        // with another method or query is not counted.
        synchronized (server.requests()) {
            for (String r : server.requests()) {
                if (r.equals(request)) count++;
            }
        }
        return count;
    }
}
