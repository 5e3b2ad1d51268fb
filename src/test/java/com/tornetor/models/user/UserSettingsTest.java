/*
 * Checks how UserSettings reads its JSON: the account, user, call flow and voicemail ids, the
 * realm and the voice settings lock all come from settings_json, a string that itself holds JSON,
 * while the level comes from log_level. Every case goes through settings(), which builds a
 * UserSettings with no first argument and the app's logger, then calls setJson.
 */
package com.tornetor.models.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tornetor.Application;
import com.tornetor.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    private static UserSettings settings(String json) throws JSONException {
        Application app = (Application) RuntimeEnvironment.getApplication();
        UserSettings settings = new UserSettings(null, app.getComponent().logger());
        settings.setJson(new JSONObject(json));
        return settings;
    }

    @Test
    public void settingsJsonStringGivesKazooIdsAndLock() throws JSONException {
        // The escaped quotes make settings_json a JSON string whose content is a second JSON
        // object, which the settings parse on their own.
        UserSettings s = settings("{\"settings_json\":\"{\\\"kazoo_account_id\\\":\\\"acct-1\\\",\\\"kazoo_user_id\\\":\\\"kz-1\\\","
                + "\\\"kazoo_callflow_id\\\":\\\"cf-1\\\",\\\"kazoo_voicemail_id\\\":\\\"vm-1\\\",\\\"kazoo_account_realm\\\":\\\"r.example\\\","
                + "\\\"lock_voice_settings\\\":true}\"}");
        assertEquals("acct-1", s.getKazooAccountId());
        assertEquals("kz-1", s.getKazooUserId());
        assertEquals("cf-1", s.getCallFlowId());
        assertEquals("vm-1", s.getVoicemailId());
        assertEquals("r.example", s.getDomain());
        assertTrue(s.isCallFlowLocked());
        // A lock value that is the string "no" leaves the call flow unlocked.
        assertFalse(settings("{\"settings_json\":\"{\\\"lock_voice_settings\\\":\\\"no\\\"}\"}").isCallFlowLocked());
    }

    @Test
    public void missingOrMalformedSettingsJsonGivesEmptyIdsAndUnlocked() throws JSONException {
        // A missing key, text that is not JSON and a JSON null each give empty ids and no lock
        // instead of an exception.
        for (String json : new String[] { "{}", "{\"settings_json\":\"not json\"}", "{\"settings_json\":null}" }) {
            UserSettings s = settings(json);
            assertEquals("", s.getKazooAccountId());
            assertEquals("", s.getDomain());
            assertFalse(s.isCallFlowLocked());
        }
    }

    @Test
    public void logLevelReadsTheFirstLetter() throws JSONException {
        // Only the first letter matters, in either case, so "verbose" and "D" map by their
        // initials; with no log_level the level is WARN.
        assertEquals(Logger.VERBOSE, settings("{\"log_level\":\"verbose\"}").getLogLevel());
        assertEquals(Logger.DEBUG, settings("{\"log_level\":\"D\"}").getLogLevel());
        assertEquals(Logger.INFO, settings("{\"log_level\":\"i\"}").getLogLevel());
        assertEquals(Logger.ERROR, settings("{\"log_level\":\"Error\"}").getLogLevel());
        assertEquals(Logger.WARN, settings("{\"log_level\":\"warn\"}").getLogLevel());
        assertEquals(Logger.WARN, settings("{}").getLogLevel());
    }
}
