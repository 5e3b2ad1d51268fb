/*
 * Tests the calling settings screen against the telephony data the test server keeps for each
 * account: call flows, devices and user settings. Each test logs in as alice and opens the screen
 * from settings. It then polls the server's JSON until each change made on the screen appears
 * there. One test also checks the app's log file against the session tokens the server issued.
 */
package com.tornetor.activities;

import static com.tornetor.activities.SettingsTest.openFromMenu;
import static com.tornetor.activities.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.ui.NavActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallingSettingsTest extends StandInTestCase {

    private CallingSettingsActivity openCallingSettings() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.calling_section).performClick();
        return followTo(settings, CallingSettingsActivity.class);
    }

    /**
     * Account acct-1 on the test server. flow() and device() read it afresh on every call, so each
     * wait sees the current state.
     */
    private JsonObject kazooAccount() {
        return server.data().getAsJsonObject("kazoo").getAsJsonObject("accounts").getAsJsonObject("acct-1");
    }

    private JsonObject flow() {
        return kazooAccount().getAsJsonObject("callflows").getAsJsonObject("cf-101").getAsJsonObject("flow");
    }

    /**
     * Returns the first device of the given type, or null when there is none.
     */
    private JsonObject device(String type) {
        for (JsonElement d : kazooAccount().getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("device_type").getAsString().equals(type)) return d.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void callRoutingTranscriptionAndVoipChangeOnTheServer() throws Exception {
        CallingSettingsActivity calling = openCallingSettings();
        SwitchCompat toVoicemail = calling.findViewById(R.id.send_to_voicemail_value);
        // The screen is ready once its loaders have finished and both descriptions show the
        // server's state: calls not sent to voicemail, and web calls on.
        waitFor("the call flow and devices", () -> !calling.getSupportLoaderManager().hasRunningLoaders()
                && calling.getString(R.string.settings_calling_to_voicemail_off)
                .equals(text(calling, R.id.send_to_voicemail_description))
                && calling.getString(R.string.description_web_calls_on).equals(text(calling, R.id.voip_description)));
        // The app's log keeps no session token the server issued.
        Object store = field(server.getClass(), "store").get(server);
        Map<?, ?> tokens = (Map<?, ?>) field(store.getClass(), "kazooTokens").get(store);
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log/tornetor.txt").toPath()));
        assertFalse(tokens.isEmpty());
        tokens.keySet().forEach(token -> assertFalse("a session token in the log", log.contains((String) token)));

        toVoicemail.performClick();
        // Sending every call to voicemail replaces the flow's module with voicemail box vm-101,
        // while the call flow keeps its number.
        waitFor("all calls to voicemail", () -> "voicemail".equals(flow().get("module").getAsString()));
        assertEquals("vm-101", flow().getAsJsonObject("data").get("id").getAsString());
        assertEquals("+15555550001", kazooAccount().getAsJsonObject("callflows").getAsJsonObject("cf-101")
                .getAsJsonArray("numbers").get(0).getAsString());
        toVoicemail.performClick();
        // Turning it back rings user kz-user-101 first, with the voicemail box as the fallback
        // child under the "_" key.
        waitFor("calls ring the user again", () -> "user".equals(flow().get("module").getAsString()));
        assertEquals("kz-user-101", flow().getAsJsonObject("data").get("id").getAsString());
        assertEquals("vm-101", flow().getAsJsonObject("children").getAsJsonObject("_").getAsJsonObject("data").get("id").getAsString());

        calling.findViewById(R.id.disable_calls_value).performClick();
        // Disabling calls swaps in a play module with a system prompt, and enabling them restores
        // the user module.
        waitFor("all calls disabled", () -> "play".equals(flow().get("module").getAsString()));
        assertEquals("/system_media/voice-cannot-connect", flow().getAsJsonObject("data").get("id").getAsString());
        calling.findViewById(R.id.disable_calls_value).performClick();
        waitFor("calls enabled", () -> "user".equals(flow().get("module").getAsString()));

        calling.findViewById(R.id.voicemail_transcription_value).performClick();
        waitFor("transcription off", () -> !server.user("alice").getAsJsonObject("settings").get("transcribe_voice_mails").getAsBoolean());

        calling.findViewById(R.id.voip_section).performClick();
        // The VoIP row opens a dialog whose switch takes effect only on the positive button. That
        // disables the softphone device and updates the description.
        AlertDialog voip = ShadowAlertDialog.getLatestAlertDialog();
        ((SwitchCompat) voip.findViewById(R.id.voip_value)).setChecked(false);
        voip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("calls ring the cell", () -> !device("softphone").get("enabled").getAsBoolean()
                && calling.getString(R.string.description_web_calls_off).equals(text(calling, R.id.voip_description)));
    }

    @Test
    public void lockedAccountShowsOnlyTheSupportCall() {
        JsonObject settings = server.user("alice").getAsJsonObject("settings");
        // The lock flag lives inside settings_json, a JSON string within the settings object. It
        // is therefore parsed, changed and written back as a string.
        JsonObject kazoo = JsonParser.parseString(settings.get("settings_json").getAsString()).getAsJsonObject();
        kazoo.addProperty("lock_voice_settings", true);
        settings.addProperty("settings_json", kazoo.toString());

        CallingSettingsActivity calling = openCallingSettings();
        // A locked account gets no voicemail switch at all, only the support row. That row starts
        // the app's CALL action with the support number.
        assertNull(calling.findViewById(R.id.send_to_voicemail_value));
        calling.findViewById(R.id.chat_support).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NavActivity.CALL, call.getAction());
        assertEquals(calling.getString(R.string.help_support_number), call.getStringExtra(NavActivity.NUMBER));
    }

    @Test
    public void forwardingToANumberTurnsOnAndOffOnTheKazooDevice() {
        CallingSettingsActivity calling = openCallingSettings();
        calling.findViewById(R.id.devices_section).performClick();
        CallForwardingActivity forwarding = followTo(calling, CallForwardingActivity.class);
        ListView list = forwarding.findViewById(R.id.devices_list);
        // Waits until the adapter exists and holds exactly one forwarding number.
        waitFor("the forwarding numbers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("(555) 555-0101", text(row(list), R.id.number));

        // Each click on row 0 toggles forwarding. The wait needs the server's cellphone device and
        // a freshly bound row's checkbox to agree.
        list.performItemClick(row(list), 0, 0);
        waitFor("forwarding on", () -> device("cellphone").get("enabled").getAsBoolean()
                && ((CheckBox) row(list).findViewById(R.id.selected)).isChecked());
        assertTrue(device("cellphone").getAsJsonObject("call_forward").get("enabled").getAsBoolean());
        list.performItemClick(row(list), 0, 0);
        waitFor("forwarding off", () -> !device("cellphone").get("enabled").getAsBoolean()
                && !((CheckBox) row(list).findViewById(R.id.selected)).isChecked());
        // The device's call_forward flag follows its enabled flag both ways.
        assertFalse(device("cellphone").getAsJsonObject("call_forward").get("enabled").getAsBoolean());
    }

    private static View row(ListView list) {
        // Builds a fresh view for the single row, so the checkbox read reflects the adapter's
        // current data.
        return list.getAdapter().getView(0, null, list);
    }
}
