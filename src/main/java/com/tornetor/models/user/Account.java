/*
 * Keeps account data as a JSON object mirrored in the user prefs. The constructor loads the cached
 * copy, refresh() replaces it with the server's reply and saves it, and delete() empties both.
 * Reads go through mIsLoaded, which becomes true only after a non-empty load or a successful
 * refresh, so the getters return fixed defaults until then. Card and plan changes are sent to the
 * server asynchronously and leave the cached JSON untouched until the next refresh().
 */
package com.tornetor.models.user;

import android.content.Context;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Holds account-level data, cached as JSON in the user prefs.
 */
public class Account {
    public static final String TAG = "Account";
    public static final String JSON = "Account.JSON";
    public static final String UPDATE = "Account.UPDATE";
    private JSONObject mJson;
    private boolean mIsLoaded;

    private Logger logger;
    private UserSettings userSettings;
    private TorneTorApiService torneTorApiService;
    private Application application;

    @Inject
    public Account(UserSettings userSettings, TorneTorApiService torneTorApiService, Logger logger, Application application) {
        this.logger = logger;
        this.userSettings = userSettings;
        this.torneTorApiService = torneTorApiService;
        mJson = new JSONObject();
        this.application = application;

        mIsLoaded = false;
        // Loads through the static Application.getContext() rather than the injected application,
        // before any caller can use the object.
        load(Application.getContext());
    }

    public void delete() {
        mJson = new JSONObject();
        mIsLoaded = false;
        save();
    }

    public void save() {
        AndroidUtils.saveToUserPrefs(this.application, TAG, JSON, mJson.toString());
    }

    public void load(Context context) {
        try {
            // A parse failure is caught and leaves mJson and mIsLoaded as they were, and an empty
            // stored object also leaves mIsLoaded unchanged.
            mJson = new JSONObject(AndroidUtils.getFromUserPrefs(context, TAG, JSON));
            if (mJson.length() > 0) {
                mIsLoaded = true;
            }
        } catch (JSONException e) {}
    }

    public void refresh() {
        try {
            // getAccount returns the JsonObject directly, so the request runs on the calling
            // thread; a RetrofitError is only logged, and the previous JSON and flag are kept.
            JsonObject data = this.torneTorApiService.getAccount(this.userSettings.getEnterpriseId());
            mJson = AndroidUtils.gsonToJson(data);
            mIsLoaded = true;
            this.save();
        } catch (RetrofitError e) {
            logger.logE(TAG, "Failed to refresh account: " + e.getMessage());
        }
    }

    public void updateCreditCard(String token, Callback<JsonObject> callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", token);
        } catch (JSONException e) {
            logger.handleException(TAG, e);
        }

        // The callback gets the server's reply; nothing here updates mJson, so getters show the
        // old plan or card state until refresh() runs.
        this.torneTorApiService.updateAccountCard(userSettings.getEnterpriseId(), AndroidUtils.jsonToGson(payload), callback);
    }

    public void updatePlan(String planId, Callback<JsonObject> callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("planId", planId);
        } catch (JSONException e) {
            logger.handleException(TAG, e);
        }

        this.torneTorApiService.updateAccountPlan(userSettings.getEnterpriseId(), AndroidUtils.jsonToGson(payload), callback);
    }

    public boolean isDelinquent() {
        // optBoolean gives false when the key is missing, so a loaded account without isDelinquent
        // counts as not delinquent.
        return mIsLoaded && mJson.optBoolean("isDelinquent");
    }

    public String getCurrentPlanId() {
        if (mIsLoaded) {
            return mJson.optString("planId");
        }
        // "-1" comes back only when nothing is loaded; a loaded object without planId yields ""
        // from optString instead.
        return "-1";
    }
}
