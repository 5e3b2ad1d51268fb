/*
 * Exercises account recovery against the test server, whose outbox records each message as an
 * array with the recipient first and the body second. The username tests fill in email or phone
 * and check the success text, the outbox, and both the local and the server refusals. The reset
 * tests request a code, try bad codes and passwords, then read the real code from the last outbox
 * body and log in with the new password. The last test opens the reset form straight from its
 * intent with the username already filled in.
 */
package com.tornetor.ui.loggedout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.models.UserSession;
import com.tornetor.ui.NavActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Forgot username and reset password, from the login screen and from the reset intent. */
public class RecoveryTest extends StandInTestCase {

    @Test
    public void forgotUsernameByEmailAndByCell() {
        Activity activity = loginScreen();
        activity.findViewById(R.id.forgot_username).performClick();
        waitFor("the username form", () -> activity.findViewById(R.id.send_username) != null);

        // Email alone is enough here; the phone field is left empty.
        send(activity, "alice@example.com", "");
        waitFor("the success screen", () -> activity.findViewById(R.id.message) != null);
        assertTrue(text(activity, R.id.message).contains("alice@example.com"));
        assertEquals("alice@example.com", lastOutbox()[0]);
        assertTrue(lastOutbox()[1].contains("alice"));

        // The success screen's log-in button returns to the login form, and the flow is repeated
        // from there by phone.
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor("the login screen", () -> activity.findViewById(R.id.forgot_username) != null);
        activity.findViewById(R.id.forgot_username).performClick();
        waitFor("the username form", () -> activity.findViewById(R.id.send_username) != null);
        // A formatted phone number is accepted and leads to the same username message.
        send(activity, "", "(555) 555-0101");
        waitFor("the success screen", () -> activity.findViewById(R.id.message) != null);
        assertTrue(lastOutbox()[1].contains("alice"));
    }

    @Test
    public void forgotUsernameRefusals() {
        Activity activity = loginScreen();
        activity.findViewById(R.id.forgot_username).performClick();
        waitFor("the username form", () -> activity.findViewById(R.id.send_username) != null);

        send(activity, "", "");
        assertEquals(app.getString(R.string.forgot_username_no_contact_method_error), text(activity, R.id.error_message));
        // With both fields filled, the short phone number is the error that gets reported.
        send(activity, "not-an-address", "12");
        assertEquals(app.getString(R.string.forgot_username_invalid_phone_error), text(activity, R.id.error_message));
        // This input passes the local checks, so the refusal can only come from the server and
        // must be waited for.
        send(activity, "nobody@nowhere.example", "");
        waitFor("the server's error", () -> text(activity, R.id.error_message).startsWith("No account"));
    }

    @Test
    public void resetPasswordWithIssuedCodeLogsIn() {
        Activity activity = loginScreen();
        activity.findViewById(R.id.forgot_password).performClick();
        waitFor("the reset form", () -> activity.findViewById(R.id.send_reset_code) != null);
        ((EditText) activity.findViewById(R.id.username)).setText("alice");
        activity.findViewById(R.id.send_reset_code).performClick();
        waitFor("the verify form", () -> activity.findViewById(R.id.verify) != null);

        // Five digits fail the local code check; a code is expected to have six digits, as the
        // intent test's outbox check also assumes.
        verify(activity, "12345", "long-enough-1");
        assertEquals(app.getString(R.string.forgot_password_verification_code_error), text(activity, R.id.error_message));
        // A well-formed code with a short password fails the password check instead.
        verify(activity, "123456", "short");
        assertEquals(app.getString(R.string.forgot_password_verification_password_error), text(activity, R.id.error_message));
        // A well-formed but wrong code reaches the server, which refuses it.
        verify(activity, "000000", "long-enough-1");
        waitFor("the server's error", () -> text(activity, R.id.error_message).contains("not valid"));

        // Removing every non-digit from the message body leaves the issued code, which holds only
        // if the body contains no other digits.
        String code = lastOutbox()[1].replaceAll("\\D", "");
        verify(activity, code, "long-enough-1");
        // A correct code logs the user straight in, and the server stores the new password.
        followTo(activity, NavActivity.class);
        assertEquals(UserSession.State.LOGGED_IN, app.getSession().getState());
        assertEquals("long-enough-1", server.user("alice").get("password").getAsString());
    }

    @Test
    public void resetIntentOpensTheResetFormWithTheUsername() {
        // The reset action with a username extra skips the landing screen and opens the reset form
        // already filled in.
        Intent intent = new Intent(LoggedOutFlowActivity.RESET_PASSWORD);
        intent.setClass(app, LoggedOutFlowActivity.class);
        intent.putExtra("ForgotPasswordScreen.Username", "bob");
        Activity activity = Robolectric.buildActivity(LoggedOutFlowActivity.class, intent).setup().get();

        waitFor("the reset form", () -> activity.findViewById(R.id.send_reset_code) != null);
        assertEquals("bob", text(activity, R.id.username));
        activity.findViewById(R.id.send_reset_code).performClick();
        waitFor("the verify form", () -> activity.findViewById(R.id.verify) != null);
        // Sending from the prefilled form puts a six-digit code in the last message.
        assertTrue(lastOutbox()[1].matches(".*\\d{6}.*"));
    }

    private Activity loginScreen() {
        Activity activity = launch();
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor("the login screen", () -> activity.findViewById(R.id.forgot_password) != null);
        return activity;
    }

    private static void send(Activity activity, String email, String phone) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        activity.findViewById(R.id.send_username).performClick();
    }

    private static void verify(Activity activity, String code, String password) {
        ((EditText) activity.findViewById(R.id.verification_code)).setText(code);
        ((EditText) activity.findViewById(R.id.new_password)).setText(password);
        activity.findViewById(R.id.verify).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest outbox entry; with an empty outbox the index is -1 and the get throws.
     */
    private String[] lastOutbox() {
        return server.outbox().get(server.outbox().size() - 1);
    }
}
