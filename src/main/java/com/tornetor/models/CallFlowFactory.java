/*
 * Builds call-flow modules. fromJSON picks a concrete subclass from the "module" string, and any
 * unrecognized type becomes a generic module. The three builders assemble minimal JSON for a
 * voicemail, a disabled-calls play or a user module, then parse it through the matching
 * constructor. Every built JSON includes a "children" object because the module constructor
 * requires one.
 */
package com.tornetor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CallFlowFactory {
  private static final String TAG = "CallFlowFactory";

  public static CallFlowModule fromJSON(JSONObject json) throws JSONException {
    String type = json.getString("module");
    // The type match is exact and case-sensitive, so "User" becomes a generic module.
    if (type.equals("user")) {
      return new UserCallFlowModule(json);
    } else if (type.equals("voicemail")) {
      return new VoicemailCallFlowModule(json);
    } else if (type.equals("play")) {
      return new PlayCallFlowModule(json);
    } else {
      return new GenericCallFlowModule(json);
    }
  }

  public static VoicemailCallFlowModule getVoicemailModule(String vmBoxId) throws JSONException {
    JSONObject vmJson = new JSONObject();
    JSONObject vmData = new JSONObject();
    vmData.put("id", vmBoxId);
    vmJson.put("data", vmData);
    vmJson.put("children", new JSONObject());
    vmJson.put("module", "voicemail");
    return new VoicemailCallFlowModule(vmJson);
  }

  public static PlayCallFlowModule getAllCallsDisabledModule() throws JSONException {
    JSONObject playJson = new JSONObject();
    JSONObject playData = new JSONObject();
    playData.put("id", "/system_media/voice-cannot-connect");
    playJson.put("data", playData);
    playJson.put("children", new JSONObject());
    playJson.put("module", "play");
    return new PlayCallFlowModule(playJson);
  }

  /**
   * Example: getUserModule("u1", "v1") gives module "user" with data {id "u1", can_call_self
   * false, timeout 30}. Its only child, under the key "_", is the voicemail module for box "v1".
   */
  public static UserCallFlowModule getUserModule(String userId, String vmBoxId) throws JSONException {
    JSONObject json = new JSONObject();
    JSONObject userData = new JSONObject();
    JSONObject userChildren = new JSONObject();
    userData.put("id", userId);
    userData.put("can_call_self", false);
    userData.put("timeout", 30);
    userChildren.put("_", CallFlowFactory.getVoicemailModule(vmBoxId).toJSON());
    json.put("data", userData);
    json.put("children", userChildren);
    json.put("module", "user");
    return new UserCallFlowModule(json);
  }
}
