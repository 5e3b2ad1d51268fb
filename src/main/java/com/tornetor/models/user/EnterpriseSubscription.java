/*
 * Caches the enterprise's subscription JSON in the user prefs and exposes the plan's trial end.
 * The constructor loads the stored copy, and refresh() fetches a new one for the enterprise id in
 * UserSettings, publishes it as an UPDATE event and saves it. getTrialEndDate() reads
 * plan.trialEnd from whatever copy is currently held.
 */
package com.tornetor.models.user;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Holds subscription info at the Enterprise level.
 */
public class EnterpriseSubscription {
    public static final String TAG = "EnterpriseSubscription";
    public static final String JSON = "EnterpriseSubscription.JSON";
    public static final String UPDATE = "EnterpriseSubscription.UPDATE";
    private boolean isLoaded;
    private JSONObject json;

    private UserSettings userSettings;
    private TorneTorApiService torneTorApiService;
    private Logger logger;

    public EnterpriseSubscription(UserSettings userSettings, TorneTorApiService torneTorApiService, Logger logger) {
        this.json = new JSONObject();

        this.userSettings = userSettings;
        this.torneTorApiService = torneTorApiService;
        this.logger = logger;

        // isLoaded reflects only this first load; refresh() does not change it.
        isLoaded = load();
    }

    private void save() {
        AndroidUtils.saveToUserPrefs(Application.getContext(), TAG, JSON, json.toString());
    }

    /**
     * Replaces json and returns true only when the stored string parses to a non-empty object; a
     * parse failure or an empty object leaves json unchanged and returns false.
     */
    public boolean load() {
        JSONObject data;
        try {
            data = new JSONObject(AndroidUtils.getFromUserPrefs(Application.getContext(), TAG, JSON));
        } catch (JSONException e) {
            data = new JSONObject();
        }

        if (data.length() > 0) {
            json = data;
            return true;
        }
        return false;
    }

    /**
     * Callers get the new JSON on success and an empty object, never null, on a RetrofitError, in
     * which case the held json is left as it was.
     */
    public JSONObject refresh() {
        JSONObject emptyJson = new JSONObject();
        try {
            String enterpriseId = userSettings.getEnterpriseId();
            JsonObject data = torneTorApiService.getEnterpriseSubscription(enterpriseId);
            JSONObject json = AndroidUtils.gsonToJson(data);
            this.json = json;
            // The UPDATE event is triggered before save() writes the prefs.
            Events.trigger(UPDATE, json);
            this.save();
            return json;
        } catch (RetrofitError e) {
            logger.logW(TAG, "Failed to refresh UserSubscription: " + e.getMessage());
        }
        return emptyJson;
    }

    /* Getters */

    public long getTrialEndDate() {
        // returns the plan's trial end date as a timestamp,
        // or the current time when it is missing or can't be parsed
        Date trialEndDate = new Date();
        JSONObject plan = json.optJSONObject("plan");
        if (plan == null) return trialEndDate.getTime();

        String trialEndStr = plan.optString("trialEnd");
        if (trialEndStr.equals("")) return trialEndDate.getTime();

        // A new formatter is made per call because SimpleDateFormat keeps parse state;
        // parse(String) reads from the start and ignores trailing text such as a time part, and
        // gives midnight in the default time zone.
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            trialEndDate = apiDateFormat.parse(trialEndStr);
        } catch (ParseException e) {/* do nothing */}
        return trialEndDate.getTime();
    }
}
