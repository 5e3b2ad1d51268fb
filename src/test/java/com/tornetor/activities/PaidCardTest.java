/*
 * Runs the card upgrade flow against a server whose acceptsCard approves only the token
 * "tok_visa". It then checks the enterprise's customer id and plan, the user's current plan, the
 * success toast, and that the app restarts into the nav shell with the card screen destroyed.
 */
package com.tornetor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.standin.StandInServer;
import com.tornetor.ui.NavActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The card screen against a stand-in whose card processor takes the card.
 */
public class PaidCardTest extends StandInTestCase {

    /**
     * Overrides the base class's server factory so this test's server accepts exactly one token;
     * every other token is refused.
     */
    @Override
    protected StandInServer newServer() {
        return new StandInServer() {
            @Override
            protected boolean acceptsCard(String token) {
                return token.equals("tok_visa");
            }
        };
    }

    @Test
    public void anAcceptedCardIsStoredThePlanChangesAndTheAppRestarts() {
        CreditCardActivity card = BillingTest.openCardScreen("alice", "alice-pass-1");
        // Stripe's part: the token it hands back for a good card.
        card.upgradeWithCard("tok_visa");
        // After success the card screen starts InitialActivity, and the test follows on to the
        // activity that ends on top.
        Activity restarted = followTo(card, InitialActivity.class);

        // Only the "cus_" prefix is checked, because the rest of the id is generated by the
        // server.
        assertTrue(server.enterprise("1").get("customerId").getAsString().startsWith("cus_"));
        assertEquals(115, server.enterprise("1").get("payment_plan_id").getAsInt());
        assertEquals(115, server.user("alice").getAsJsonObject("settings").getAsJsonObject("plan_usage")
                .getAsJsonObject("current_plan").get("plan_id").getAsInt());
        assertEquals(app.getString(R.string.credit_card_toast_success), ShadowToast.getTextOfLatestToast());
        assertTrue(card.isDestroyed());
        assertTrue(restarted instanceof NavActivity);
        assertFalse(restarted.isFinishing());
    }
}
