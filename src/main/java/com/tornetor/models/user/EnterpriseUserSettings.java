/*
 * Keeps the current user's record from the enterprise endpoint as JSON in the user prefs under the
 * key "json". The constructor reads the stored copy, load() rereads it and fires an UPDATE event
 * when it is non-empty, and refresh() fetches the record asynchronously for the enterprise id and
 * user id. On success the reply is stored through setJson() and UPDATE fires. isAdmin() derives
 * admin rights from the group names in that JSON.
 */
package com.tornetor.models.user;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * For reading and storing a `user` object in the enterprise endpoint.
 */
public class EnterpriseUserSettings {
    public static final String TAG = "EnterpriseUserSettings";
    public static final String UPDATE = "EnterpriseUserSettings.UPDATE";
    private JSONObject mJson;
    private TorneTorApiService torneTorApiService;
    private Application application;
    private UserSession userSession;
    private UserSettings userSettings;
    private Logger logger;

    @Inject
    EnterpriseUserSettings(TorneTorApiService torneTorApiService, Application application, UserSettings userSettings, Logger logger, UserSession userSession) {
        this.torneTorApiService = torneTorApiService;
        this.userSettings = userSettings;
        this.logger = logger;
        this.userSession = userSession;
        mJson = new JSONObject();
        this.application = application;

        try {
            // Reads through the static Application.getContext(), while load() and save() use the
            // injected application; unparsable data leaves an empty object.
            mJson = new JSONObject(AndroidUtils.getFromUserPrefs(Application.getContext(), TAG, "json"));
        } catch (JSONException e) {
            mJson = new JSONObject();
        }
    }

    public void delete() {
        mJson = new JSONObject();
        this.save();
    }

    public boolean load() {
        try {
            mJson = new JSONObject(AndroidUtils.getFromUserPrefs(this.application, TAG, "json"));
        } catch (JSONException e) {
            mJson = new JSONObject();
        }
        if (mJson.length() > 0) {
            Events.trigger(UPDATE, mJson);
            return true;
        }
        return false;
    }

    /**
     * Saves at once, so after this call the prefs copy matches mJson.
     */
    public void setJson(JSONObject json) {
        mJson = json;
        this.save();
    }

    public void save() {
        AndroidUtils.saveToUserPrefs(this.application, TAG, "json", mJson.toString());
    }

    public void refresh() {
        // refresh() returns before the reply arrives, and a failure is ignored, so the cached JSON
        // stays as it was.
        this.torneTorApiService.getEnterpriseUser(this.userSettings.getEnterpriseId(), userSession.getUserId(), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                EnterpriseUserSettings.this.setJson(AndroidUtils.gsonToJson(jsonObject));
                // The event carries mJson after setJson has stored and saved it.
                Events.trigger(UPDATE, EnterpriseUserSettings.this.mJson);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    public boolean isAdmin() {
        boolean out = false;
        try {
            // A missing auth_groups array throws JSONException, which is logged and leaves the
            // result false.
            JSONArray auth_groups = mJson.getJSONArray("auth_groups");
            for (int i=0; i<auth_groups.length(); i++) {
                // The name must match exactly, and the loop doesn't stop at a match. For example,
                // groups "Users" then "Account Administrators" give true, only "Users" gives
                // false, and a malformed entry after a match is logged but still returns true.
                if (auth_groups.getJSONObject(i).getString("name").equals("Account Administrators")) {
                    out = true;
                }
            }
        } catch (JSONException e) {
            logger.logW(TAG, e.toString() + " JSON: " + mJson);
        }
        return out;
    }

}
