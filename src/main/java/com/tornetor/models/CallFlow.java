/*
 * Keeps one process-wide call flow: the JSON from the Kazoo API, its parsed CallFlowRoot tree, and
 * a cached copy in user prefs. getInstance builds it once, and later calls only swap in new
 * UserSettings and re-read the lock flag. refresh() fetches from the server, save() serializes the
 * tree back into mJson and prefs, and push() sends mJson to the server. disableAllCalls and
 * sendAllCallsToVoicemail replace the tree's top module and only save locally, so push() is needed
 * to update the server. Both edits do nothing while the lock flag is set.
 */
package com.tornetor.models;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.KazooApi;
import com.tornetor.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CallFlow {
  public static final String UPDATE = ".UPDATE";

  public static final String TAG = "CallFlow";

  private static CallFlow mInstance;
  /**
   * Static, so the latest settings passed to getInstance apply to the single instance.
   */
  private static UserSettings mUserSettings;

  CallFlowRoot mFlow;
  JSONObject mJson;

  /**
   * Copied from the settings at construction, on getInstance, and in refresh and load.
   */
  boolean isLocked;

  public static CallFlow getInstance(UserSettings settings) throws CallFlowException {
    if (mInstance != null) {
      mInstance.newUserSettings(settings);
    } else {
      // If load() throws here, mInstance stays null, so the next call tries construction again.
      mInstance = new CallFlow(settings);
    }

    return mInstance;
  }

  private CallFlow(UserSettings settings) throws CallFlowException {
    mUserSettings = settings;

    isLocked = mUserSettings.isCallFlowLocked();
    mJson = new JSONObject();
    load();
  }

  private void newUserSettings(UserSettings settings) {
    mUserSettings = settings;
    isLocked = mUserSettings.isCallFlowLocked();
  }

  public class CallFlowException extends Exception {}

  public boolean isEmpty() {
    // Counts as empty when there is no JSON or no parsed tree. The read-only checks below rely on
    // this before they touch mFlow.
    return mJson.length() == 0 || mFlow == null;
  }

  public JSONObject refresh() throws CallFlowException {
    KazooApi.Response response = KazooApi.fetchCallFlow(
      mUserSettings.getKazooAccountId(),
      mUserSettings.getCallFlowId());

    // Settings are refreshed and the lock re-read even when the response carries an error.
    mUserSettings.refresh();
    isLocked = mUserSettings.isCallFlowLocked();

    JSONObject jsonFlow = response.getResult();
    // An error response throws before mJson changes, so the cached flow is left intact.
    if (jsonFlow.has("error")) {
      throw new CallFlowException();
    }

    // mJson is assigned before parsing, so a parse failure leaves the new JSON in place while
    // mFlow keeps the previous tree.
    mJson = jsonFlow;

    try {
      mFlow = new CallFlowRoot(mJson);
      save();
      Events.trigger(UPDATE, jsonFlow);
      return jsonFlow;
    } catch (JSONException e) {
      Logger.getInstance().logW(TAG, "Error refreshing call flow returned JSON:" + jsonFlow.toString());
      throw new CallFlowException();
    }

  }

  /**
   * Does nothing when empty. Otherwise mJson is rebuilt from the tree, so edits made to mFlow
   * become the stored JSON.
   */
  public void save() {
    if (!isEmpty()) {
      try {
        mJson = mFlow.toJSON();
        AndroidUtils.saveToUserPrefs(Application.getContext(), TAG, "json", mJson.toString());
      } catch (JSONException e) {
        Logger.getInstance().logI(TAG, e.toString());
        // If serialization fails, the flow is reloaded from the server instead.
        try {
          refresh();
        } catch (CallFlowException e1) {
          Logger.getInstance().handleException(TAG, e1);
        }
      }
    }
  }

  public JSONObject push() {
    save();
    // These keys are removed from the in-memory mJson before sending. They stay removed until the
    // next save, load or refresh.
    mJson.remove("metadata");
    mJson.remove("numbers");
    KazooApi.Response response = KazooApi.setCallFlow(mJson,
      mUserSettings.getKazooAccountId(),
      mUserSettings.getCallFlowId());
    return response.getResult();
  }

  /**
   * Missing or unparseable stored text gives an empty object. In that case mFlow is not touched,
   * so it is still null right after construction.
   */
  public void load() throws CallFlowException {
    isLocked = mUserSettings.isCallFlowLocked();
    try {
      mJson = new JSONObject(AndroidUtils.getFromUserPrefs(Application.getContext(), TAG, "json"));
    } catch (JSONException e) {
      mJson = new JSONObject();
    }
    if (mJson.length() != 0) {
      try {
        mFlow = new CallFlowRoot(mJson);
      } catch (JSONException e) {
        Logger.getInstance().handleException(TAG, e);
        throw new CallFlowException();
      }
    }
  }

  public JSONObject getJSON() {
    return mJson;
  }

  public void disableAllCalls(boolean disableAllCalls, String kazooUserId, String userVoicemailId) {
    // Only change the flow if the state differs, the flow is unlocked and loaded
    if (isAllCallingDisabled() == disableAllCalls || isLocked)  {
      return;
    } else if (mFlow == null) {
      return;
    }

    try {
      if (disableAllCalls) {
        mFlow.flow = CallFlowFactory.getAllCallsDisabledModule();
      } else {
        mFlow.flow = CallFlowFactory.getUserModule(kazooUserId, userVoicemailId);
      }
      save();
    } catch (JSONException e) {
      Logger.getInstance().logI(TAG, e.toString());
    }
  }

  public boolean isAllCallingDisabled() {
    if (isEmpty()) return false;

    // Calls count as disabled only when the top module is a play module with the same media id
    // that getAllCallsDisabledModule writes.
    return mFlow.flow.type.equals("play") &&
        ((PlayCallFlowModule) mFlow.flow).id.equals("/system_media/voice-cannot-connect");
  }

  public void sendAllCallsToVoicemail(boolean forwardAll) {
    if (isSendingAllCallsToVoicemail() == forwardAll || isLocked || mFlow == null) {
      return;
    }

    try {
      // true sends every call to the user's voicemail box. false restores the user module, which
      // falls through to voicemail.
      if (forwardAll) {
        mFlow.flow = CallFlowFactory.getVoicemailModule(mUserSettings.getVoicemailId());
      } else {
        mFlow.flow = CallFlowFactory.getUserModule(mUserSettings.getKazooUserId(), mUserSettings.getVoicemailId());
      }
      save();
    } catch (JSONException e) {
      Logger.getInstance().logI(TAG, e.toString());
    }

  }

  public boolean isSendingAllCallsToVoicemail() {
    if (isEmpty()) return false;
    return mFlow.flow.type.equals("voicemail");
  }



}
