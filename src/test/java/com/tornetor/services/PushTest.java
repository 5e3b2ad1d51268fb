/*
 * Feeds push messages straight into GcmIntentService and checks which ones raise a notification
 * and an inbox sync. deliver puts thread_id at the top level of every push, so the third dropped
 * push shows that a top-level thread_id alone is not enough and the one inside the "extra" JSON is
 * needed. countSyncs counts the message activity events that follow a push.
 */
package com.tornetor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.ui.MessagingTest;
import com.tornetor.ui.NavActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends StandInTestCase {

    @Test
    public void pushForUserNotifiesSyncsAndOpensThread() throws Exception {
        NavActivity nav = logIn("alice", "alice-pass-1");
        AtomicInteger syncs = countSyncs();

        // The alert is split at ": " into the notification's title and text.
        deliver("{\"user_id\": \"101\", \"thread_id\": \"401\"}", "Brenda Lopez: Great, see you then!", null);

        // The message notification is posted with id 2.
        Notification notification = shadowOf(notifications()).getNotification(2);
        assertEquals("Brenda Lopez", shadowOf(notification).getContentTitle().toString());
        assertEquals("Great, see you then!", shadowOf(notification).getContentText().toString());
        waitFor("the inbox sync", () -> syncs.get() == 1);

        // Sending the notification's content intent opens the shell again on thread 401, whose
        // messages must include the pushed text.
        notification.contentIntent.send();
        NavActivity opened = (NavActivity) follow(nav);
        waitFor("thread 401", () -> opened.findViewById(R.id.messages_list) != null);
        RecyclerView messages = opened.findViewById(R.id.messages_list);
        waitFor("its messages", () -> MessagingTest.texts(messages).contains("Great, see you then!"));
    }

    @Test
    public void pushForAnotherUserOrACallOrNoThreadIsDropped() throws Exception {
        logIn("alice", "alice-pass-1");
        AtomicInteger syncs = countSyncs();
        // Three pushes that must be dropped: one for user 102 instead of the logged-in 101, one
        // carrying a voiceCallId, and one whose extra has no thread_id.
        deliver("{\"user_id\": \"102\", \"thread_id\": \"401\"}", "Brenda Lopez: Hi Bob", null);
        deliver("{\"user_id\": \"101\", \"thread_id\": \"401\"}", "Brenda Lopez: calling", "call-1");
        deliver("{\"user_id\": \"101\"}", "Brenda Lopez: Hi", null);
        assertNull(shadowOf(notifications()).getNotification(2));

        deliver("{\"user_id\": \"101\", \"thread_id\": \"401\"}", "Brenda Lopez: Hi Alice", null);
        assertEquals("Hi Alice", shadowOf(shadowOf(notifications()).getNotification(2)).getContentText().toString());
        waitFor("the sync", () -> syncs.get() > 0);
        // The pause lets late sync events arrive, so a count of exactly one proves the dropped
        // pushes started none.
        Thread.sleep(200);
        assertEquals(1, syncs.get());
    }

    // ----- helpers -----

    /** The host's part: the push service hands the message to the app's messaging service. */
    private static void deliver(String extra, String alert, String voiceCallId) {
        Bundle data = new Bundle();
        data.putString("extra", extra);
        data.putString("alert", alert);
        data.putString("thread_id", "401");
        if (voiceCallId != null) {
            data.putString("voiceCallId", voiceCallId);
        }
        // A new service instance is built and created for each push, so nothing in the service
        // carries over between deliveries.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Counts the message activity events, which start the inbox sync. */
    private AtomicInteger countSyncs() {
        AtomicInteger syncs = new AtomicInteger();
        // Registered with the test as owner; each MESSAGES_ACTIVITY event raises the count.
        Events.on(this, WebSocketService.MESSAGES_ACTIVITY, new Events.Receiver() {
            @Override
            public void onReceive(JSONObject e) {
                syncs.incrementAndGet();
            }
        });
        return syncs;
    }
}
