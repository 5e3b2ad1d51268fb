/*
 * Checks that a message arriving on the server reaches the open inbox over the websocket, after
 * the shell has been covered by another screen and shown again.
 */
package com.tornetor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.activities.SettingsActivity;
import com.tornetor.ui.MessagingTest;
import com.tornetor.ui.NavActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LiveUpdateTest extends StandInTestCase {

    @Test
    public void newMessageOnServerReachesInboxOverWebsocket() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView inbox = nav.findViewById(R.id.list);
        waitFor("the inbox", () -> inbox.getAdapter() != null && inbox.getAdapter().getItemCount() == 3);
        // The subscription log line shows the socket joined the user's channel for id 101 before
        // the message is sent, so the update cannot be missed by sending too early.
        waitFor("the socket's channel", () -> ShadowLog.getLogsForTag("WebSocket").stream()
                .anyMatch(log -> log.msg.equals("Subscribed to private-user-101")));
        assertTrue(server.requests().contains("POST /pusher/auth"));

        // Settings covered the shell, which saved its state, and closed again.
        shadowOf(nav).clickMenuItem(R.id.nav_settings);
        // follow(nav) below returns to the shell, so the message arrives after it came back to the
        // front.
        followTo(nav, SettingsActivity.class).finish();
        follow(nav);

        server.receiveMessage("101", "+15555550299", "Is the shop open today?");

        waitFor("the new thread in the inbox", () -> inbox.getAdapter().getItemCount() == 4);
        waitFor("its row on top", () -> MessagingTest.row(inbox, "(555) 555-0299") != null);
        assertEquals("Is the shop open today?",
                ((TextView) MessagingTest.row(inbox, "(555) 555-0299").findViewById(R.id.message)).getText().toString());
        // The new thread's number "+15555550299" is shown formatted as "(555) 555-0299", and its
        // row must be the first child of the list.
        assertEquals("(555) 555-0299", ((TextView) inbox.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
