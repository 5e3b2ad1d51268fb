/*
 * Holds app configuration from the server as one JSONObject, with the build number, version string
 * and pusher key also cached in fields. The constructor starts from an empty object, then load()
 * replaces it with the copy stored in user prefs if there is one. refresh() fetches new JSON
 * through the API service, updates mJson and the cached fields, persists with save(), fires
 * UPDATE, and only then calls the caller's callback. The auto-attendant, SIP proxy and transport
 * getters read mJson each time they are called, so they reflect the latest refresh or load.
 */
package com.tornetor.models;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppInfo {

  private static final String TAG = "AppInfo";

  // Triggered by this class when the app info is refreshed
  public static final String UPDATE = TAG + ".UPDATE";

  private static final String PUSHER_KEY = "pusherKey";

  private int mBuildNumber = 0;
  private String mVersionNumber = "0";
  private String mPusherKey;
  public enum SipTransportType {
    UDP,
    TCP
  }

  private JSONObject mJson;

  private TorneTorApiService torneTorApiService;

  private Application application;

  public AppInfo(Application application, TorneTorApiService torneTorApiService) {
    this.torneTorApiService = torneTorApiService;
    this.application = application;
    mJson = new JSONObject();
    // Reading from a freshly created empty object gives the defaults here: 0 and "". This replaces
    // the field initializer "0". load() then overwrites both values if stored JSON exists.
    mBuildNumber = mJson.optInt("androidBuildNumber", 0);
    mVersionNumber = mJson.optString("androidVersionNumber", "");
    load();
  }


  public void save() {
    AndroidUtils.saveToUserPrefs(Application.getContext(), TAG, "json", mJson.toString());
  }

  public void load(){
    try {
      String jsonString = AndroidUtils.getFromUserPrefs(application, TAG, "json");
      // Nothing stored yet, so the constructor's values remain and mPusherKey stays null.
      if (jsonString.isEmpty()) return;
      mJson = new JSONObject(jsonString);
      mBuildNumber = mJson.optInt("androidBuildNumber", 0);
      mVersionNumber = mJson.optString("androidVersionNumber", "");
      mPusherKey = mJson.optString(PUSHER_KEY, "");
    }
    catch (JSONException e) {
      // If parsing fails, mJson and the cached fields keep whatever they held before the call.
      Logger.getInstance().logW(TAG, "Failed to parse app info: " + e.getMessage());
    }

  }

  public void refresh(final Callback<JsonObject> callback) {
    torneTorApiService.getAppInfo(new Callback<JsonObject>() {
      @Override
      public void success(JsonObject json, Response response) {
        // mJson is replaced as a whole, but each cached field changes only if its key is present.
        // For example, a response without androidBuildNumber keeps the old build number even
        // though the new mJson no longer contains it.
        mJson = AndroidUtils.gsonToJson(json);
        if (json.has("androidBuildNumber"))
          mBuildNumber = json.get("androidBuildNumber").getAsInt();
        if (json.has("androidVersionNumber"))
          mVersionNumber = json.get("androidVersionNumber").getAsString();
        if (json.has(PUSHER_KEY))
          mPusherKey = json.get(PUSHER_KEY).getAsString();
        save();
        // Listeners get their own conversion of the response, made after save() has run.
        Events.trigger(UPDATE, AndroidUtils.gsonToJson(json));
        if (callback != null) {
          callback.success(json, response);
        }
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        // On failure no state changes; the error is only forwarded when a callback was given.
        if (callback != null) {
          callback.failure(retrofitError);
        }
      }
    });
  }

  public JSONObject getAppInfo() {
    return mJson;
  }
  public int getBuildNumber() {
    return mBuildNumber;
  }
  public String getVersionNumber() {
    return mVersionNumber;
  }
  public String getPusherKey() {
    return mPusherKey;
  }
  public String getAutoAttendantNumber() {
    return mJson.optString("autoAttendantNumber", "");
  }
  public JSONObject getJson() {
    return mJson;
  }

  /**
   * Picks a random entry of sipProxies and keeps the text before the first colon, so "host:5060"
   * gives "host". A missing array throws JSONException, and an empty array makes nextInt(0) throw
   * IllegalArgumentException. Both cases return "".
   */
  public String getSipProxy() {
    try {
      Random rand = new Random();
      JSONArray array = mJson.getJSONArray("sipProxies");
      String address = array.getString(rand.nextInt(array.length()));
      String[] split = address.split(":");
      // split drops trailing empty strings, so it yields zero parts only when the entry is nothing
      // but colons. In that case the raw entry is returned.
      if (split.length > 0) {
        return split[0];
      }
      return address;
    } catch (JSONException | IllegalArgumentException e) {
      return "";
    }
  }

  public SipTransportType getSipTransportType() {
    // Any value except "tcp", in any letter case, gives UDP. This includes a missing key, which
    // defaults to "udp".
    String type = mJson.optString("transportType", "udp").toLowerCase();
    if (type.equals("tcp")) {
      return SipTransportType.TCP;
    }
    return SipTransportType.UDP;
  }
}
