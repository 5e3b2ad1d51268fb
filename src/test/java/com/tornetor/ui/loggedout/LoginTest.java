/*
 * Runs the login form against the test server. It covers a successful login that reaches the inbox
 * and registers a SIP device, the form's local checks and the server's refusals shown in the error
 * line, and the input type set by the show-password toggle. Helpers open the login screen from the
 * landing button, fill in and submit the form, and read text from the error line or from the inbox
 * rows.
 */
package com.tornetor.ui.loggedout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.models.UserSession;
import com.tornetor.ui.NavActivity;

import org.junit.Test;

public class LoginTest extends StandInTestCase {

    @Test
    public void logInOpensInboxWithServerThreads() {
        NavActivity nav = logIn("alice", "alice-pass-1");

        assertEquals(UserSession.State.LOGGED_IN, app.getSession().getState());
        assertEquals("101", app.getSession().getUserId());
        RecyclerView list = nav.findViewById(R.id.list);
        // Both counts are awaited: the adapter count shows the data has loaded, and the child
        // count shows the rows are laid out, which rowText needs because it reads children by
        // index.
        waitFor("the inbox threads", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.getChildCount() == 3);
        // Newest first: Carlos's photo thread, Maria's calls, Brenda's unread thread.
        assertEquals("Carlos Diaz", rowText(list, 0, R.id.name));
        assertEquals("Thanks, ordering a new one.", rowText(list, 0, R.id.message));
        assertEquals("Brenda Lopez", rowText(list, 2, R.id.name));
        assertEquals("Great, see you then!", rowText(list, 2, R.id.message));
        // The third row, the unread thread, shows its icon.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.icon).getVisibility());
        // Logging in also registers the device with the server's SIP device endpoint.
        assertTrue(server.requests().contains("POST /api/v1/sipDevice/"));
    }

    @Test
    public void refusalsShowTheirMessagesOnTheLoginScreen() {
        Activity activity = loginScreen();

        // Empty fields are refused before any request is sent, so these errors are checked at
        // once, without waiting.
        submit(activity, "", "x");
        assertEquals(app.getString(R.string.log_in_no_username_error), error(activity));
        submit(activity, "alice", "");
        assertEquals(app.getString(R.string.log_in_no_password_error), error(activity));

        submit(activity, "alice", "wrong-password");
        waitFor("the server's error", () -> "Invalid username or password.".equals(error(activity)));

        // This account's password is accepted but its sign-up is unfinished, so the form shows the
        // sign-up message and the session stays logged out.
        submit(activity, "carol", "carol-pass-1");
        waitFor("the sign-up message", () -> app.getString(R.string.finish_signup).equals(error(activity)));
        assertEquals(UserSession.State.LOGGED_OUT, app.getSession().getState());
    }

    @Test
    public void showPasswordKeepsTheFieldATextField() {
        Activity activity = loginScreen();
        EditText password = activity.findViewById(R.id.password);
        ((CheckBox) activity.findViewById(R.id.show_password)).setChecked(true);

        // Showing the password keeps the text class and drops the password transformation, so the
        // characters are visible.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((CheckBox) activity.findViewById(R.id.show_password)).setChecked(false);
        // Hiding the password restores the exact text-password input type, not just the masking.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    private Activity loginScreen() {
        Activity activity = launch();
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor("the login screen", () -> activity.findViewById(R.id.username) != null);
        return activity;
    }

    private static void submit(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.log_in_with_tornetor).performClick();
    }

    private static String error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.error_message)).getText().toString();
    }

    /**
     * Reads laid-out children by position, not adapter items, so the list must already have its
     * rows.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
