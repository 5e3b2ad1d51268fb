/*
 * Tests the card screen's own field checks on the unpaid account, before any request goes to
 * Stripe. Submitting runs every check, colours failing fields red and names only the first failing
 * one, in the order name, zip, CVC, date, number. A field is also checked when it loses focus and
 * cleared while it is edited.
 */
package com.tornetor.activities;

import static com.tornetor.activities.BillingTest.fillCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;

import org.junit.Test;

/**
 * The card screen's own checks of the card fields, before anything goes to Stripe.
 */
public class CreditCardChecksTest extends StandInTestCase {

    @Test
    public void submitMarksEveryBadFieldAndNamesTheFirst() {
        CreditCardActivity card = BillingTest.openCardScreen("alice", "alice-pass-1");

        card.findViewById(R.id.submit).performClick();
        // No dialog means submission stopped at validation, with all five empty fields marked red.
        assertNull(card.mDialog);
        assertEquals(View.VISIBLE, card.findViewById(R.id.error_image).getVisibility());
        for (int field : new int[] {R.id.name_on_card, R.id.zip, R.id.cvc, R.id.date, R.id.card_number}) {
            assertEquals(color(R.color.red), ((EditText) card.findViewById(field)).getCurrentTextColor());
        }
        assertError(card, R.string.credit_card_error_name);

        // Each fill fixes the fields checked so far and leaves the next one wrong, so the named
        // error walks down the order.
        fillCard(card, "Alice Lopez", "", "", "", "9411");
        assertError(card, R.string.credit_card_error_zip);
        fillCard(card, "Alice Lopez", "", "", "1", "94110");
        assertError(card, R.string.credit_card_error_cvv);
        // A field that now passes turns green.
        assertEquals(color(R.color.tornetor_green), ((EditText) card.findViewById(R.id.zip)).getCurrentTextColor());
        fillCard(card, "Alice Lopez", "", "01/20", "123", "94110");
        assertError(card, R.string.credit_card_error_date);
        // This number differs from the accepted one only in its last digit.
        fillCard(card, "Alice Lopez", "4242424242424241", "12/30", "123", "94110");
        assertError(card, R.string.credit_card_error_number);

        fillCard(card, "Alice Lopez", "4242424242424242", "12/30", "123", "94110");
        card.findViewById(R.id.submit).performClick();
        assertTrue(card.mDialog instanceof ProgressDialog);
        waitFor("Stripe's answer", () -> !(card.mDialog instanceof ProgressDialog));
    }

    @Test
    public void aFieldIsCheckedWhenItLosesFocusAndClearedWhileEdited() {
        CreditCardActivity card = BillingTest.openCardScreen("alice", "alice-pass-1");
        EditText number = card.findViewById(R.id.card_number);
        number.setText("4242");

        // Calling the focus listener directly simulates leaving the field without moving focus.
        // Regaining focus resets the colour to black and hides the message.
        number.getOnFocusChangeListener().onFocusChange(number, false);
        assertEquals(color(R.color.red), number.getCurrentTextColor());
        assertEquals(View.VISIBLE, card.findViewById(R.id.error_message).getVisibility());
        assertEquals(card.getString(R.string.credit_card_error_number), BillingTest.text(card, R.id.error_message));

        number.getOnFocusChangeListener().onFocusChange(number, true);
        assertEquals(color(R.color.black), number.getCurrentTextColor());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.error_message).getVisibility());

        // A month typed alone is completed to "MM/".
        ((TextView) card.findViewById(R.id.date)).setText("5");
        assertEquals("05/", BillingTest.text(card, R.id.date));
    }

    /**
     * Submits again each time. No dialog means validation stopped the submission, and the message
     * names the first failing field.
     */
    private void assertError(CreditCardActivity card, int message) {
        card.findViewById(R.id.submit).performClick();
        assertNull(card.mDialog);
        assertEquals(card.getString(message), BillingTest.text(card, R.id.error_message));
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }
}
