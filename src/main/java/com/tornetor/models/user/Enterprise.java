/*
 * Caches the enterprise record from the api as JSON in the user prefs. The constructor loads the
 * stored copy, refresh() fetches it by the enterprise id from UserSettings and saves it, and
 * delete() stores an empty object. The feature and billing getters check mIsLoaded first and
 * return false or 0 until a non-empty load or a successful refresh.
 */
package com.tornetor.models.user;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Models the Enterprise object in the api.
 * This class requires an enterprise id to refresh its data.
 */

public class Enterprise {
    public static final String TAG = "Enterprise";
    public static final String UPDATE = "Enterprise.UPDATE";
    private static final String JSON = "Enterprise.JSON";
    private static final String HAS_CHAT_SUPPORT = "hasAccessToChatSupport";
    private JSONObject mJson;
    private boolean mIsLoaded;

    private Logger logger;
    private UserSettings userSettings;
    private TorneTorApiService torneTorApiService;
    private Application application;

    @Inject
    Enterprise(UserSettings userSettings, TorneTorApiService torneTorApiService, Application application, Logger logger) {

        this.torneTorApiService = torneTorApiService;
        this.userSettings = userSettings;
        this.logger = logger;
        this.application = application;

        mIsLoaded = false;

        this.load();
    }

    public boolean hasChatSupport() {
        // The has() check together with optBoolean gives false for a missing key, as for a value
        // that isn't a boolean or the string "true".
        return mIsLoaded && mJson.has(HAS_CHAT_SUPPORT) && mJson.optBoolean(HAS_CHAT_SUPPORT);
    }

    public boolean hasCreditCard() {
        // optString gives "" for a missing customerId, so a loaded record without one counts as
        // having no card.
        return mIsLoaded && !mJson.optString("customerId").equals("");
    }

    public int getPaymentPlanId() {
        if (mIsLoaded) {
            // optInt gives 0 for a missing or non-numeric value, the same result as when nothing
            // is loaded.
            return mJson.optInt("payment_plan_id");
        }
        return 0;
    }

    public void save() {
        AndroidUtils.saveToUserPrefs(this.application, TAG, JSON, mJson.toString());
    }

    public void load() {
        try {
            mJson = new JSONObject(AndroidUtils.getFromUserPrefs(this.application, TAG, JSON));
            // load() only ever sets mIsLoaded to true; an empty or unparsable stored value leaves
            // it as it was.
            if (mJson.length() > 0) {
                mIsLoaded = true;
            }
        } catch (JSONException e) {}
    }

    public void delete() {
        mJson = new JSONObject();
        mIsLoaded = false;
        // Saving the empty object means a later load() finds zero keys and does not mark the data
        // loaded.
        save();
    }

    public void refresh() {
        try {
            String enterpriseId = userSettings.getEnterpriseId();
            // The request runs on the calling thread; a RetrofitError is logged as a warning and
            // the previous data is kept.
            JsonObject data = torneTorApiService.getEnterprise(enterpriseId);
            mJson = AndroidUtils.gsonToJson(data);
            mIsLoaded = true;
            this.save();
        } catch (RetrofitError e) {
            logger.logW(TAG, "Failed to refresh Enterprise: " + e.getMessage());
        }
    }
}
