/*
 * Drives the calling features end to end: the account registration started at log-in, calls placed
 * from each screen, incoming calls and the rules that reject them, in-call controls and the cell
 * bridge. ring asks the SIP SDK to simulate a call to the registered account, and the tests read a
 * conversation's state and reject code as plain numbers. Helpers form a chain: logInRegistered
 * waits through registered, which also binds the running TelephonyService for the call screens;
 * dial opens the keypad, types and calls; connected follows to the call screen and waits for the
 * answer; hangUp closes it.
 */
package com.tornetor.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipAudioAndroid;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.activities.ActiveCallActivity;
import com.tornetor.activities.CallingSettingsActivity;
import com.tornetor.activities.IncomingCallActivity;
import com.tornetor.activities.SettingsActivity;
import com.tornetor.models.Contact;
import com.tornetor.standin.StandInServer;
import com.tornetor.ui.NavActivity;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calling jobs: registration, outgoing and incoming calls, in-call controls, cell bridge. */
public class CallingTest extends StandInTestCase {
    /**
     * Granted before a call so the app places it without asking; the incoming rules test also
     * grants these one at a time.
     */
    private static final String[] CALL_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE };
    /**
     * The key under which the running TelephonyService is found in services.
     */
    private static final String TELEPHONY = TelephonyService.class.getName();

    /** POST sipDevice answers 202 this many more times. */
    private int notReady;

    @Override
    protected StandInServer newServer() {
        return new StandInServer() {
            @Override
            protected boolean sipDeviceReady(String username) {
                // Post-decrement: with notReady at 2 the first two checks see 2 and 1 and answer
                // not ready, the third sees 0 and answers ready, leaving -1 so every later check
                // is ready too. At the default 0 the first check is ready.
                return notReady-- <= 0;
            }
        };
    }

    /** Gives alice's contacts distinct keywords, as the app's contacts table requires. */
    private static boolean hasContact(String number) {
        // True only when exactly one contact row has the number.
        try (Cursor cursor = Contact.getByNumber(RuntimeEnvironment.getApplication(), number)) {
            return cursor.getCount() == 1;
        }
    }

    private TelephonyService service() {
        // Callers first wait for the key in services, since no entry means no running service.
        return (TelephonyService) services.get(TELEPHONY).get();
    }

    /** Waits for the running TelephonyService to register, and lets the call screens bind it. */
    private TelephonyService registered() {
        // The key check comes first so service() is only called once the service is in the map.
        waitFor("SIP registration", () -> services.containsKey(TELEPHONY) && service().isRegistered);
        // Maps a bind of TelephonyService to this instance's binder, so call screens that bind the
        // service reach the registered one; it is redone after each registration, as a restarted
        // service is a new instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TelephonyService.class),
                new ComponentName(app, TelephonyService.class), service().onBind(null));
        return service();
    }

    private SipAccount account() {
        // The first account of the service's phone; after VoIP is turned off and a boot starts the
        // service again, this is a new object.
        return SipAccountApi.get(service().getPhone()).getAccounts().get(0);
    }

    /** The host delivers a call from the number to the registered account. */
    private SipConversation ring(String number) {
        // The caller's SIP URI uses the number and the account's domain.
        return SipConversationApi.get(account()).simulateIncomingCall("sip:" + number + "@lopez.standin.local");
    }

    private SipConversation call() {
        return service().activeConversation;
    }

    private static int state(SipConversation conversation) {
        return conversation.getState().getConversationState();
    }

    private NavActivity logInRegistered() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        registered();
        return nav;
    }

    private static void openKeypad(NavActivity nav) {
        shadowOf(nav).clickMenuItem(R.id.nav_keypad);
        waitFor("the keypad", () -> nav.findViewById(R.id.call) != null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses keys of the keypad shown; "+" is a long press on 0. */
    private static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            if (key == '+') {
                activity.findViewById(R.id.key_0).performLongClick();
            } else {
                // Other characters map to a view named "key_" plus the character, looked up by
                // name at run time.
                String name = key == '*' ? "key_star" : key == '#' ? "key_pound" : "key_" + key;
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                activity.findViewById(id).performClick();
            }
        }
    }

    /** Follows the app to the call screen of a placed call, and waits for the far end to answer. */
    private ActiveCallActivity connected(Activity from, String number) {
        ActiveCallActivity screen = followTo(from, ActiveCallActivity.class);
        // Waits until a conversation exists and reaches state 1040, then checks the far end is
        // "sip:" and the number, already completed to its +1 form.
        waitFor("the call connected", () -> call() != null && state(call()) == 1040);
        assertEquals("sip:" + number, call().getParticipant());
        return screen;
    }

    /** Dials from the keypad with the calling permissions granted. */
    private ActiveCallActivity dial(NavActivity nav, String keys, String number) {
        // Granted before pressing call so no permission request interrupts, unlike in
        // keypadPlacesVoipCallAfterAskingForPermissions.
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        openKeypad(nav);
        // The long press on backspace comes before typing, as dial runs several times on one
        // keypad in keypadNumbersAreCompletedAndNormalised.
        nav.findViewById(R.id.backspace).performLongClick();
        type(nav, keys);
        nav.findViewById(R.id.call).performClick();
        return connected(nav, number);
    }

    private static void hangUp(ActiveCallActivity screen) {
        screen.findViewById(R.id.hangup).performClick();
        // Returns only once the call screen is destroyed, so the next call starts from the shell.
        waitFor("the call screen closed", screen::isDestroyed);
    }

    @Test
    public void registersAtLoginAndBootAndUnregistersWhenVoipTurnedOff() {
        NavActivity nav = logInRegistered();
        assertEquals("lopez.standin.local", account().getSettings().getDomain());
        assertEquals("a101-" + TelephonyUtils.getInstallationId(app), account().getSettings().getUsername());
        assertEquals(TelephonyUtils.getPassword(app), account().getSettings().getPassword());
        assertEquals("127.0.0.1", account().getSettings().getOutboundProxy());
        waitFor("the connected notification", () -> app.getString(R.string.reg_state_connected_notification_title).equals(
                shadowOf(service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
        // The device is created on the server as part of registering.
        assertTrue(server.requests().contains("POST /api/v1/sipDevice/"));
        openKeypad(nav);
        ImageView icon = nav.findViewById(R.id.registration_icon);
        assertEquals(R.drawable.call_quality_hd, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Calling settings: VoIP off stops the service, which disables the account.
        shadowOf(nav).clickMenuItem(R.id.nav_settings);
        SettingsActivity settings = followTo(nav, SettingsActivity.class);
        settings.findViewById(R.id.calling_section).performClick();
        CallingSettingsActivity calling = followTo(settings, CallingSettingsActivity.class);
        // Waits for the loaded devices to show app calls as on before opening the dialog, so
        // unchecking the switch below is a real change.
        waitFor("the devices", () -> ((TextView) calling.findViewById(R.id.voip_description)).getText()
                .toString().equals(app.getString(R.string.description_web_calls_on)));
        calling.findViewById(R.id.voip_section).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.voip_value)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Kept to show that the boot below registers a new account object.
        SipAccount first = account();
        waitFor("the service stopped", () -> !services.containsKey(TELEPHONY));
        waitFor("unregistered", () -> SipAccountHandler.getState(app) == SipAccountHandler.RegistrationState.FAILED);
        // Turning VoIP off also disables the softphone device on the server.
        assertFalse(softphone(server).get("enabled").getAsBoolean());

        // After a boot the manifest's receiver starts the service again, which registers a new account.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        registered();
        assertNotSame(first, account());
    }

    @Test
    public void keypadPlacesVoipCallAfterAskingForPermissions() {
        NavActivity nav = logInRegistered();
        // The system stops the service; the call starts it again and is placed once it registers.
        app.stopService(new Intent(app, TelephonyService.class));
        openKeypad(nav);
        nav.findViewById(R.id.call).performClick();
        // With nothing typed, call only shows the no-number toast and starts no service.
        assertEquals(app.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        // The keypad looks the number up among the contacts synced so far.
        waitFor("the synced contact", () -> hasContact("+15555550202"));
        type(nav, "5555550202");
        assertEquals("(555) 555-0202", text(nav, R.id.number));
        waitFor("the contact's name", () -> text(nav, R.id.name).equals("Carlos Diaz"));
        nav.findViewById(R.id.call).performClick();
        // The app asks for the calling permissions with request code 101; the test grants them and
        // hands the result back itself, as no dialog answers here.
        assertEquals(101, shadowOf(nav).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        nav.onRequestPermissionsResult(101, CALL_PERMISSIONS,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // The call waits for the restarted service to register; registered() also binds it for the
        // call screen.
        registered();
        ActiveCallActivity screen = connected(nav, "+15555550202");
        assertEquals("Carlos Diaz", text(screen, R.id.call_name));
        SipConversation placed = call();
        hangUp(screen);
        assertEquals(1060, state(placed));
    }

    @Test
    public void callsFromContactThreadSpeedDialAndConferenceLine() {
        NavActivity nav = logInRegistered();
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);

        // Contact detail, the inbox thread's menu, speed dial and conference lines each end in a
        // connected call to the expected number, hung up before the next.
        shadowOf(nav).clickMenuItem(R.id.nav_contacts);
        rowWith(nav, R.id.contact_list, "Maria Chen").performClick();
        waitFor("the contact", () -> nav.findViewById(R.id.call_button_container) != null);
        nav.findViewById(R.id.call_button_container).performClick();
        hangUp(connected(nav, "+15555550204"));

        shadowOf(nav).clickMenuItem(R.id.nav_inbox);
        rowWith(nav, R.id.list, "Brenda Lopez").performClick();
        waitFor("the thread", () -> nav.findViewById(R.id.messages_list) != null);
        shadowOf(nav).clickMenuItem(R.id.menu_call);
        ActiveCallActivity favorite = connected(nav, "+15555550201");
        // The call screen shows the caller, a favorite, as one.
        ImageView icon = favorite.findViewById(R.id.call_favorite);
        assertEquals(R.drawable.ic_favorite_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        hangUp(favorite);

        shadowOf(nav).clickMenuItem(R.id.nav_speed_dial);
        rowWith(nav, R.id.contact_list, "Carlos Diaz").performClick();
        hangUp(connected(nav, "+15555550202"));

        shadowOf(nav).clickMenuItem(R.id.nav_conference_lines);
        // The conference row's own call button is clicked, not the row.
        rowWith(nav, R.id.list, "Weekly standup").findViewById(R.id.call_button).performClick();
        hangUp(connected(nav, "+15555550700"));
    }

    /** Waits for the list with this id to show a row with the text, and returns the row. */
    private static View rowWith(Activity activity, int listId, String text) {
        // A one-element array lets the lambda hand the found row out; if several rows match, the
        // last one wins.
        View[] row = new View[1];
        waitFor("a row with " + text, () -> {
            View list = activity.findViewById(listId);
            if (list instanceof ListView) {
                ListView listView = (ListView) list;
                for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
                    // A fresh view is built from the adapter for each position, so rows beyond the
                    // screen are found too, but the view returned is not a child of the list.
                    View view = listView.getAdapter().getView(i, null, listView);
                    if (hasText(view, text)) {
                        row[0] = view;
                    }
                }
            } else if (list instanceof RecyclerView) {
                RecyclerView recycler = (RecyclerView) list;
                // Measuring and laying out at 1000 by 4000 pixels makes the RecyclerView create
                // child views for its rows, which the loop then searches.
                recycler.measure(0, 0);
                recycler.layout(0, 0, 1000, 4000);
                for (int i = 0; i < recycler.getChildCount(); i++) {
                    if (hasText(recycler.getChildAt(i), text)) {
                        row[0] = recycler.getChildAt(i);
                    }
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static boolean hasText(View view, String text) {
        // Matches a text view whose whole text equals the string; groups are searched depth first,
        // and any other view never matches.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void inCallMuteSpeakerTonesFavoriteAndTransfer() {
        NavActivity nav = logInRegistered();
        ActiveCallActivity screen = dial(nav, "5555550202", "+15555550202");
        SipAudioAndroid audio = SipAudioAndroid.get(service().getPhone());
        screen.findViewById(R.id.mute).performClick();
        // Mute and speaker are read back from the SDK's audio object for the same phone, not from
        // the buttons.
        waitFor("muted", audio::isMuted);
        screen.findViewById(R.id.speaker).performClick();
        waitFor("speaker on", audio::isSpeakerOn);

        // Each key of the in-call keypad sends its DTMF code: digits as such, * 10, # 11.
        screen.findViewById(R.id.dialer).performClick();
        waitFor("the in-call keypad", () -> screen.findViewById(R.id.key_star) != null);
        String keys = "0123456789*#";
        // Each key is typed alone and its tone awaited before the next, so a tone left from an
        // earlier key cannot pass the check.
        for (int code = 0; code < keys.length(); code++) {
            type(screen, keys.substring(code, code + 1));
            // Copied to a final local because the lambda cannot capture the changing loop
            // variable.
            final int expected = code;
            waitFor("tone " + code, () -> call().getLastDtmfTone() == expected);
        }
        waitFor("the digits shown", () -> text(screen, R.id.call_numbers).equals(keys));

        // The icon shows the caller is not a favorite yet.
        ImageView favorite = screen.findViewById(R.id.call_favorite);
        assertEquals(R.drawable.ic_favorite_off, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        // Clicking the icon must make the server list "202" among the user's favorites.
        waitFor("the caller a favorite",
                () -> server.user("alice").getAsJsonArray("favorites").contains(new JsonPrimitive("202")));

        // Transfer to a colleague: the call is held, handed over, and the screen closes.
        screen.findViewById(R.id.call_transfer).performClick();
        // rowWith gives a view built apart from the list, so the loop finds the row's position and
        // clicks it there, passing the position as the id as well.
        View bob = rowWith(screen, R.id.list, "Bob Novak");
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), "Bob Novak")) {
                list.performItemClick(bob, i, i);
            }
        }
        // The conversation is taken before pressing transfer, so it can still be checked after the
        // screen has closed.
        SipConversation transferred = call();
        screen.findViewById(R.id.transfer_button).performClick();
        waitFor("the call screen closed", screen::isDestroyed);
        assertEquals("sip:+15555550002@lopez.standin.local", transferred.getTransferTarget());
        assertTrue(transferred.isHeld());
    }

    @Test
    public void incomingCallRingsIsAnsweredAndDeclined() {
        NavActivity nav = logInRegistered();
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        // Waits for the caller's contact so the ringing screen can show the name checked next.
        waitFor("the contacts", () -> hasContact("+15555550201"));
        SipConversation first = ring("+15555550201");
        IncomingCallActivity ringing = followTo(nav, IncomingCallActivity.class);
        assertEquals("Brenda Lopez", text(ringing, R.id.call_name));
        assertEquals("(555) 555-0201", text(ringing, R.id.call_number));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(TelephonyUtils.TAG, TelephonyUtils.NOTIFICATION_RINGING));
        waitFor("the call observed", () -> server.requests().contains("PUT /api/v1/voice/observation/"));
        // The server is told of the incoming call, with the caller's number in the body.
        assertTrue(server.lastBody("PUT /api/v1/voice/observation/").contains("\"fromNumber\":\"+15555550201\""));
        waitFor("the answer button", () -> ringing.findViewById(R.id.answer).isEnabled());
        // A pause that leaves the screen open (notification shade) keeps the call ringing.
        pauseAndResume(ringing);
        assertEquals(1010, state(first));

        ringing.findViewById(R.id.answer).performClick();
        ActiveCallActivity screen = followTo(ringing, ActiveCallActivity.class);
        waitFor("answered", () -> state(first) == 1040);
        assertEquals("Brenda Lopez", text(screen, R.id.call_name));
        // After such a pause the call screen still follows the call: the caller hangs up.
        pauseAndResume(screen);
        first.simulateRemoteEnd(0, "Remote hangup");
        waitFor("the call screen closed", screen::isDestroyed);

        SipConversation second = ring("+15555550204");
        IncomingCallActivity declining = followTo(nav, IncomingCallActivity.class);
        waitFor("the ignore button", () -> declining.findViewById(R.id.ignore).isEnabled());
        declining.findViewById(R.id.ignore).performClick();
        waitFor("declined", () -> state(second) == 1060);
        assertEquals(486, second.getRejectCode());
    }

    private static void pauseAndResume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // An always-true condition, so this waits for nothing beyond one pass through waitFor.
        waitFor("a moment", () -> true);
    }

    @Test
    public void incomingCallsRejectedByTheRules() {
        // The user screened Hank elsewhere: the server's contact changed.
        JsonObject hank = server.user("alice").getAsJsonArray("contacts").get(2).getAsJsonObject();
        hank.addProperty("screened", true);
        // Instant.toString gives UTC text ending in "Z"; replacing it gives the "+0000" form,
        // truncated to whole seconds.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "+0000");
        hank.addProperty("date_modified", now);
        // Each rule below runs with the permissions and call state the earlier steps left, so the
        // order matters: phone state first, then the microphone, then an off-hook native call, and
        // only then the screened contact.
        NavActivity nav = logInRegistered();
        // Without the phone state permission a native call is assumed: busy.
        assertRejected(ring("+15555550204"), 486);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without the microphone: unavailable.
        assertRejected(ring("+15555550204"), 480);
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertRejected(ring("+15555550204"), 486);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A screened contact: forbidden.
        waitFor("the contact screened", () -> {
            try (Cursor cursor = Contact.getByNumber(app, "+15555550203")) {
                return cursor.moveToFirst() && new Contact(cursor, app).getIsScreened();
            }
        });
        assertRejected(ring("+15555550203"), 403);
        // A second call while one rings: busy.
        SipConversation ringing = ring("+15555550204");
        followTo(nav, IncomingCallActivity.class);
        assertRejected(ring("+15555550201"), 486);
        assertEquals(1010, state(ringing));
    }

    private static void assertRejected(SipConversation conversation, int code) {
        // The rejected call must also start no activity, so no incoming screen was shown.
        waitFor("rejected with " + code, () -> state(conversation) == 1060);
        assertEquals(code, conversation.getRejectCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void keypadNumbersAreCompletedAndNormalised() {
        // Each dial expects the number completed to +1 and ten digits, with 555 as the user's area
        // code.
        NavActivity nav = logInRegistered();
        // "+1" and seven digits take the user's own area code.
        hangUp(dial(nav, "+15550204", "+15555550204"));
        // So do seven digits alone.
        hangUp(dial(nav, "5550203", "+15555550203"));
        // A leading 1 is the country code.
        hangUp(dial(nav, "15555550201", "+15555550201"));
    }

    @Test
    public void sipDeviceNotReadyIsAskedAgainWithoutHoldingTheScreen() {
        // With 2 the server answers not ready to the first two sipDevice requests and ready to the
        // third.
        notReady = 2;
        NavActivity nav = logIn("alice", "alice-pass-1");
        shadowOf(nav).clickMenuItem(R.id.nav_keypad);
        long[] longest = { 0 };
        // The keypad wait is timed too, so a hold while opening it also counts.
        waitTimed("the keypad", longest, () -> nav.findViewById(R.id.call) != null);
        // Until the account registers the keypad shows it is connecting.
        View loading = nav.findViewById(R.id.registration_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitTimed("SIP registration", longest, () -> services.containsKey(TELEPHONY) && service().isRegistered);
        // No gap between two checks may reach 1.5 s, so asking again for the device must not block
        // the main thread.
        assertTrue("the main thread was held for " + longest[0] + " ms", longest[0] < 1500);
        // At least three sipDevice requests: the two not-ready answers and the one that succeeds.
        assertTrue(Collections.frequency(server.requests(), "POST /api/v1/sipDevice/") >= 3);
        waitFor("the keypad registered", () -> loading.getVisibility() == View.GONE);
        ImageView icon = nav.findViewById(R.id.registration_icon);
        assertEquals(R.drawable.call_quality_hd, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Waits as waitFor does, noting in longest[0] the longest time between two checks. */
    private static void waitTimed(String what, long[] longest, BooleanSupplier condition) {
        // Starts from the time waitTimed is called, so the first gap counts the time until the
        // first check.
        long[] last = { System.currentTimeMillis() };
        waitFor(what, () -> {
            long now = System.currentTimeMillis();
            longest[0] = Math.max(longest[0], now - last[0]);
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    @Test
    public void cellBridgeCallAndAppOrCellToggle() {
        NavActivity nav = logInRegistered();
        openKeypad(nav);
        // The keypad starts with calls going to the app; turning the toggle off moves them to the
        // cell and disables the softphone device.
        waitFor("calls to the app", () -> toggleShows(nav, R.string.keypad_web));
        toggle(nav, false);
        waitFor("calls to the cell", () -> toggleShows(nav, R.string.keypad_cell));
        assertFalse(softphone(server).get("enabled").getAsBoolean());

        type(nav, "5555550204");
        nav.findViewById(R.id.call).performClick();
        // With calls going to the cell, pressing call shows a dialog and asks the server to bridge
        // the call; no TelephonyService is started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the bridge call", () -> server.requests().contains("POST /api/v1/voice/"));
        // The number is sent as typed, without the +1 completion a VoIP call gets.
        assertEquals("to_number=5555550204", server.lastBody("POST /api/v1/voice/"));
        assertNull(shadowOf(app).peekNextStartedService());

        toggle(nav, true);
        waitFor("calls to the app", () -> softphone(server).get("enabled").getAsBoolean());
    }

    private static boolean toggleShows(NavActivity nav, int label) {
        return text(nav, R.id.cell_call_toggle_text).equals(nav.getString(label));
    }

    /** Sets the app/cell toggle of the keypad and confirms it. */
    private static void toggle(NavActivity nav, boolean toApp) {
        // The dialog's switch set to true sends calls to the app and false to the cell; the
        // positive button confirms the choice.
        nav.findViewById(R.id.cell_call_toggle).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.voip_value)).setChecked(toApp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The app's softphone device on the Kazoo side of the stand-in. */
    private static JsonObject softphone(StandInServer server) {
        // Walks the server's data to the devices of account acct-1 and returns the first whose
        // device_type is softphone, or null when none is.
        for (JsonElement d : server.data().getAsJsonObject("kazoo").getAsJsonObject("accounts")
                .getAsJsonObject("acct-1").getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("device_type").getAsString().equals("softphone")) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }
}
