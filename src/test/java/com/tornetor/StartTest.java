/*
 * Checks that, with no session, the app opens the logged-out flow on its landing screen with the
 * log-in button. It also checks that the app fetches the app info from the server and keeps the
 * server's pusher key.
 */
package com.tornetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tornetor.ui.loggedout.InitialView;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;

import org.junit.Test;

public class StartTest extends StandInTestCase {

    @Test
    public void startWithoutSessionShowsLandingWithAppInfo() {
        Activity activity = launch();

        assertTrue(activity instanceof LoggedOutFlowActivity);
        waitFor("the landing screen", () -> activity.findViewById(R.id.log_in_button) != null);
        // Accepts the landing view as either the button's parent or its grandparent, so one extra
        // wrapping layout still passes.
        assertTrue(activity.findViewById(R.id.log_in_button).getParent().getParent() instanceof InitialView
                || activity.findViewById(R.id.log_in_button).getParent() instanceof InitialView);
        assertEquals(app.getString(R.string.label_log_in),
                ((TextView) activity.findViewById(R.id.log_in_button)).getText().toString());

        waitFor("the app info", () -> server.pusherKey().equals(app.getComponent().appInfo().getPusherKey()));
        assertTrue(server.requests().contains("GET /api/v1/app_info/"));
    }
}
