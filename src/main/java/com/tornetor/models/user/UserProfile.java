/*
 * Holds the signed-in user's profile as a JSONObject that is cached in user preferences. The
 * constructor and load read the saved string back, and refresh fetches a new profile from the API
 * service. On refresh, the new profile is saved through setJson, the session's user id is brought
 * in line with it, and the UPDATE event fires with the new JSON. Most getters read keys straight
 * from the cached object with optString, which gives an empty string when a key is absent, while
 * getEnterpriseId returns null instead.
 */
package com.tornetor.models.user;

import android.content.Context;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.PhoneNumberUtils;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class UserProfile {

  private static final String TAG = "UserProfile";

  public static final String UPDATE = "UserProfile.UPDATE";
  public static final String PROFILE_PICTURE_DIR = "profile-pictures";

  private JSONObject mJson;
  /**
   * Static, so a count set through any instance is shared by every UserProfile.
   */
  private static int mUnreadCount;

  private TorneTorApiService torneTorApiService;
  private UserSession userSession;
  private Logger logger;

  @Inject
  UserProfile(TorneTorApiService torneTorApiService, Logger logger, UserSession userSession) {
    this.torneTorApiService = torneTorApiService;
    this.logger = logger;
    this.userSession = userSession;

    // If the saved text does not parse, the catch falls back to an empty object, so the getters
    // always have an object to read.
    mJson = new JSONObject();
    try {
      mJson = new JSONObject(AndroidUtils.getFromUserPrefs(Application.getContext(), TAG, "json"));
    } catch (JSONException e) {
      mJson = new JSONObject();
    }
  }

  public boolean load(Context context) {
    try {
      mJson = new JSONObject(AndroidUtils.getFromUserPrefs(context, TAG, "json"));
    } catch (JSONException e) {
      mJson = new JSONObject();
    }

    // An empty object means nothing usable was stored; in that case no UPDATE event fires and load
    // returns false.
    if (mJson.length() > 0) {
      Events.trigger(UPDATE, mJson);
      return true;
    }
    return false;
  }

  private void setJson(JSONObject json) {
    mJson = json;
    // Saving on every set lets the constructor and load restore the last fetched profile later.
    AndroidUtils.saveToUserPrefs(Application.getContext(), TAG, "json", mJson.toString());
  }

  public String getTorneTorNumber() {
    return PhoneNumberUtils.normalize(mJson.optString("tornetorNumber"));
  }

  public String getUsername() {
    return mJson.optString("username");
  }

  public String getEmail() {
    return mJson.optString("email");
  }

  public String getEnterpriseId() {
    String enterpriseId = null;
    try {
      enterpriseId = mJson.getString("enterpriseId");
    } catch (JSONException e) {
    }
    // getString throws when the key is missing, which leaves the value null; a stored string equal
    // to "null" is also turned into null, so callers need to check only one case.
    return "null".equals(enterpriseId) ? null : enterpriseId;
  }

  public String getUserId() {
    return mJson.optString("userId");
  }

  public void setUnreadCount(int count) {
    mUnreadCount = count;
  }

  public void refresh() {

    try {
      JSONObject json = AndroidUtils.gsonToJson(torneTorApiService.getUserProfile());
      setJson(json);

      // The session is updated only when the ids differ; equals is called on the session's value,
      // so that value must not be null.
      if (!userSession.getUserId().equals(this.getUserId())) {
        userSession.setUserId(this.getUserId());
      }

      // A RetrofitError from the fetch skips the save, the id sync and this event, so the
      // previously cached profile stays in use.
      Events.trigger(UserProfile.UPDATE, json);
    } catch (RetrofitError retrofitError) {
      logger.logW(TAG, "Failed to refresh UserProfile: " + retrofitError.getMessage());
    }

  }

  /**
   * Returns true if any authGroups entry has the name exactly "Account Administrators", and the
   * loop keeps scanning after a match. A JSONException ends the scan and is logged, and the method
   * returns whatever it had found up to that point.
   */
  public boolean isAdmin() {
    boolean isAdmin = false;
    try {
      JSONArray groups = mJson.getJSONArray("authGroups");
      for (int i = 0; i < groups.length(); i++) {
        if (groups.getJSONObject(i).getString("name").equals("Account Administrators")) {
          isAdmin = true;
        }
      }
    } catch (JSONException e) {
      logger.logW(TAG, e.toString() + " JSON: " + mJson);
    }
    return isAdmin;
  }
}
