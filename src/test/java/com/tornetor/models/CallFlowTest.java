/*
 * Checks that call flows survive parsing and writing back unchanged, and that the factory builds
 * the expected modules. Each check turns both sides into Gson trees through assertSameJson, so key
 * order and spacing never cause a mismatch. DATA nests three levels: a user step whose "_" child
 * is a voicemail step and whose "1" child is a menu leading to a play step under key "2".
 */
package com.tornetor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private static final String DATA = "{\"id\":\"cf-101\",\"name\":\"Alice\",\"numbers\":[\"+15555550001\"],"
            + "\"metadata\":{\"owner\":\"kz-user-101\"},\"flow\":{\"module\":\"user\","
            + "\"data\":{\"id\":\"kz-user-101\",\"timeout\":20,\"can_call_self\":true},\"children\":{"
            + "\"_\":{\"module\":\"voicemail\",\"data\":{\"id\":\"vm-101\"},\"children\":{}},"
            + "\"1\":{\"module\":\"menu\",\"data\":{\"id\":\"menu-1\",\"retries\":3},\"children\":"
            + "{\"2\":{\"module\":\"play\",\"data\":{\"id\":\"/media/hours\"},\"children\":{}}}}}}}";

    private static void assertSameJson(String expected, Object actual) {
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual.toString()));
    }

    @Test
    public void kazooFlowRoundTripsThroughTheModules() throws JSONException {
        // The reply carries auth_token, revision, request_id and status besides data, but toJSON
        // is expected to write back only the data object, unchanged through every nested module.
        CallFlowRoot root = new CallFlowRoot(new JSONObject("{\"auth_token\":\"t\",\"revision\":\"r\",\"request_id\":\"q\","
                + "\"status\":\"success\",\"data\":" + DATA + "}"));
        assertSameJson("{\"data\":" + DATA + "}", root.toJSON());
    }

    @Test
    public void factoryBuildsTheRoutingModules() throws JSONException {
        // Built from just the two ids, the user step takes a timeout of 30 and can_call_self
        // false, unlike the 20 and true that DATA parses.
        assertSameJson("{\"module\":\"user\",\"data\":{\"id\":\"kz-user-101\",\"timeout\":30,\"can_call_self\":false},"
                + "\"children\":{\"_\":{\"module\":\"voicemail\",\"data\":{\"id\":\"vm-101\"},\"children\":{}}}}",
                CallFlowFactory.getUserModule("kz-user-101", "vm-101").toJSON());
        assertSameJson("{\"module\":\"play\",\"data\":{\"id\":\"/system_media/voice-cannot-connect\"},\"children\":{}}",
                CallFlowFactory.getAllCallsDisabledModule().toJSON());
        // fromJSON picks the module class from the "module" field.
        assertTrue(CallFlowFactory.fromJSON(new JSONObject("{\"module\":\"voicemail\",\"data\":{\"id\":\"vm-1\"},\"children\":{}}"))
                instanceof VoicemailCallFlowModule);
    }

    @Test(expected = JSONException.class)
    public void voicemailModuleWithoutBoxIsRejected() throws JSONException {
        CallFlowFactory.fromJSON(new JSONObject("{\"module\":\"voicemail\",\"data\":{},\"children\":{}}"));
    }
}
