/*
 * Holds a web subscription as a JSON object that can be fetched from the API, edited and sent
 * back. refresh replaces the object with the server copy and fires UPDATE; setToken and setPlanId
 * edit the current object in place; save sends the whole object and passes the outcome to the
 * caller's callback. Nothing is persisted, so the object is empty until refresh or setJson
 * supplies one.
 */
package com.tornetor.models.user;

import com.google.gson.JsonObject;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;

public class UserSubscription {
    private static final String TAG = "UserSubscription";
    private JSONObject mJson = new JSONObject();
    private TorneTorApiService torneTorApiService;
    private Logger logger;
    public static final String UPDATE = "UserSubscription.UPDATE";

    public enum Frequency {
        MONTHLY,
        YEARLY
    }

    UserSubscription(TorneTorApiService torneTorApiService, Logger logger) {
        this.torneTorApiService = torneTorApiService;
        this.logger = logger;
    }

    public void setJson(JSONObject subscription) {
        mJson = subscription;
    }

    /**
     * Edits the stored reference in place, so an object passed to setJson changes too; a
     * JSONException is ignored.
     */
    public void setToken(String token) {
        try {
            mJson.put("token", token);
        } catch (JSONException e) {
        }
    }

    /**
     * Replaces the whole "plan" entry with an object holding only the id, dropping any other plan
     * fields.
     */
    public void setPlanId(int planId) {
        try {
            JSONObject plan = new JSONObject();
            plan.put("id", planId);
            mJson.put("plan", plan);
        } catch (JSONException e) {
        }
    }

    /**
     * Only "year" gives YEARLY; a missing key or any other value gives MONTHLY.
     */
    public Frequency getFrequency() {
        String frequency = mJson.optString("billingFrequency", "month");

        if (frequency.equals("year")) {
            return Frequency.YEARLY;
        } else {
            return Frequency.MONTHLY;
        }
    }

    /**
     * Blocks the calling thread. On error it logs a warning, returns an empty object and keeps the
     * current subscription.
     */
    public JSONObject refresh() {
        try {
            JSONObject json = AndroidUtils.gsonToJson(torneTorApiService.getWebSubscriptions());
            setJson(json);
            Events.trigger(UPDATE, json);
            return json;
        } catch (RetrofitError retrofitError) {
            logger.logW(TAG, "Failed to refresh UserSubscription: " + retrofitError.getMessage());
            return new JSONObject();
        }
    }

    public void save(Callback<JsonObject> callback) {
        torneTorApiService.updateWebSubscription(AndroidUtils.jsonToGson(this.mJson), callback);
    }
}
