/*
 * Keeps the signed-in user's settings as one JSON object that is mirrored in user preferences and
 * broadcast to listeners. The constructor restores the stored copy, and after that setJson is the
 * only place that replaces the object; each replacement resets the logger's upload level, rewrites
 * the stored copy and fires UPDATE. Setters send a partial object to the API asynchronously and
 * install the server's full reply, while refresh fetches the whole object synchronously. Getters
 * read the in-memory object and fall back to an empty string, zero, false or a default level when
 * a key is missing or malformed.
 */
package com.tornetor.models.user;

import android.widget.Toast;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserSettings {
    private static final String TAG = "UserSettings";
    private TorneTorApiService torneTorApiService;
    private Logger logger;
    /**
     * Current settings; it starts as an empty object so getters return their fallbacks before
     * anything has been loaded.
     */
    private JSONObject mJson;
    public static final String UPDATE = "UserSettings.UPDATE";

    @Inject
    UserSettings(TorneTorApiService torneTorApiService, Logger logger) {
        this.torneTorApiService = torneTorApiService;
        this.logger = logger;
        this.mJson = new JSONObject();
        // If preferences hold no usable settings, mJson stays empty and no UPDATE event fires.
        load();
    }

    /**
     * Returns true only when the stored string parses and has at least one key; an unparsable or
     * empty value leaves the current settings untouched. On success it goes through setJson, so
     * the same string is written back and UPDATE fires.
     */
    public boolean load() {
        JSONObject json;
        try {
            json = new JSONObject(AndroidUtils.getFromUserPrefs(Application.getContext(), TAG, "json"));
        } catch (JSONException e) {
            json = new JSONObject();
        }

        if (json.length() > 0) {
            this.setJson(json);
            return true;
        } else {
            return false;
        }
    }

    public void setJson(JSONObject settings) {
        this.mJson = settings;

        // Set the log level before broadcasting the change
        this.logger.setUploadLevel(this.getLogLevel());

        // Persisting here lets the next load call restore whatever was last installed, including
        // an empty object from clear.
        AndroidUtils.saveToUserPrefs(Application.getContext(), TAG, "json", this.mJson.toString());

        // Listeners receive the very object now held in mJson, not a copy.
        Events.trigger(UPDATE, settings);
    }

    public JSONObject getJson() {
        return mJson;
    }

    /**
     * Because the saved string becomes an empty object, a later load returns false until settings
     * are fetched again.
     */
    public void clear() {
        this.setJson(new JSONObject());
    }

    /**
     * Sends the given settings to the API.
     *
     * @param jsonElement The portion of settings you want to update, for example if you
     *                    wanted to update the name setting, you might do the following:
     *                    JsonObject settings = new JsonObject();
     *                    settings.addProperty("name", "Billy");
     */
    public void update(JsonObject jsonElement) {
        // Local settings change only when the server answers: success replaces the whole object
        // with the reply, so keys missing from the partial request come from the server response.
        torneTorApiService.updateUserSettings(jsonElement, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                setJson(AndroidUtils.gsonToJson(result));
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure nothing changes locally; listeners get the unchanged settings back.
                Events.trigger(UPDATE, mJson);
                Toast.makeText(Application.getContext(), Application.getContext().getString(R.string.settings_update_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Blocks the calling thread on the API call. On error it logs a warning, returns an empty
     * object and keeps the current settings.
     */
    public JSONObject refresh() {
        try {
            JSONObject json = AndroidUtils.gsonToJson(torneTorApiService.getUserSettings());
            setJson(json);
            // Listeners are notified twice on success: once inside setJson and once here.
            Events.trigger(UPDATE, json);
            return json;
        } catch (RetrofitError retrofitError) {
            this.logger.logW(TAG, "Failed to refresh UserSettings: " + retrofitError.getMessage());
            return new JSONObject();
        }
    }

    /**
     * A missing key or JSON null gives an empty string; a numeric value such as 42 comes back as
     * "42".
     */
    private String getString(String key) {
        if (!mJson.has(key) || mJson.isNull(key))
            return "";

        // The optString is a catch all case for non-string (numeric) values
        return mJson.optString(key, "");
    }

    /**
     * settings_json holds a JSON string that is parsed again on every call; a missing outer key, a
     * bad string or a missing inner key all give an empty string. The other Kazoo getters follow
     * the same pattern.
     */
    public String getVoicemailId() {
        try {
            return new JSONObject(mJson.getString("settings_json")).getString("kazoo_voicemail_id");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getDomain() {
        try {
            return new JSONObject(mJson.getString("settings_json")).getString("kazoo_account_realm");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCallFlowId() {
        try {
            return new JSONObject(mJson.getString("settings_json")).getString("kazoo_callflow_id");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getKazooAccountId() {
        try {
            return new JSONObject(mJson.getString("settings_json")).getString("kazoo_account_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Only the first letter counts, in any case: "debug" becomes 'D' and DEBUG. A missing value,
     * "warning" or any unknown letter falls back to WARN.
     */
    public int getLogLevel() {
        String logLevel = mJson.optString("log_level").toUpperCase();

        if (logLevel.equals("")) {
            return Logger.WARN;
        }

        switch (logLevel.charAt(0)) {
            case 'V':
                return Logger.VERBOSE;
            case 'D':
                return Logger.DEBUG;
            case 'I':
                return Logger.INFO;
            case 'E':
                return Logger.ERROR;
            default:
                return Logger.WARN;
        }
    }

    public String getKazooUserId() {
        try {
            return new JSONObject(mJson.getString("settings_json")).getString("kazoo_user_id");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getAutomatedSmsResponse() {
        return getString("automated_sms_response");
    }

    /**
     * Reads the value directly, without the JSON-null check that getString applies.
     */
    public String getEnterpriseId() {
        return mJson.optString("enterprise_id");
    }

    public String getUserId() {
        return getString("user");
    }

    public String getImage() {
        return getString("image");
    }

    public String getMonthStart() {
        return getString("month_start");
    }

    public String getName() {
        return getString("name");
    }

    /**
     * A missing key gives false.
     */
    public boolean getDisableIncomingMessages() {
        return mJson.optBoolean("disable_incoming_sms", false);
    }

    public String getPhoneNumber() {
        return getString("phone_number");
    }

    /**
     * Returns 0 when plan_usage, current_plan or an integer plan_id is missing.
     */
    public int getPlanId() {
        int planId = 0;

        try {
            planId = mJson.getJSONObject("plan_usage").getJSONObject("current_plan").getInt("plan_id");
        } catch (JSONException e) {
        }

        return planId;
    }

    @Deprecated
    public String getPlanName() {
        String planName = "[Unknown]";

        try {
            planName = mJson.getJSONObject("plan_usage").getJSONObject("current_plan").getString("plan_name");
        } catch (JSONException e) {
        }

        return planName;
    }

    /**
     * Collects every key of plan_usage except current_plan as an integer. For example,
     * {"voice_minutes":30,"messages":5,"current_plan":{...}} gives {voice_minutes=30, messages=5}.
     * A non-integer value throws, and the entries gathered before it are returned.
     */
    public Map<String, Integer> getUsage() {
        Map<String, Integer> usage = new HashMap<String, Integer>();

        try {
            JSONObject json = mJson.getJSONObject("plan_usage");
            Iterator<String> it = json.keys();

            while (it.hasNext()) {
                String key = it.next();

                if (!key.equals("current_plan")) {
                    usage.put(key, json.getInt(key));
                }
            }
        } catch (Exception e) {
        }

        return usage;
    }

    /**
     * Same approach for the limits: every key of current_plan except its cost, id and name.
     */
    public Map<String, Integer> getUsageLimits() {
        Map<String, Integer> plan = new HashMap<String, Integer>();

        try {
            JSONObject json = mJson.getJSONObject("plan_usage").getJSONObject("current_plan");
            Iterator<String> it = json.keys();

            while (it.hasNext()) {
                String key = it.next();

                if (!key.equals("plan_cost") && !key.equals("plan_id") && !key.equals("plan_name")) {
                    plan.put(key, json.getInt(key));
                }
            }
        } catch (Exception e) {
        }

        return plan;
    }

    public String getSignature() {
        return getString("signature");
    }

    public String getSmsForwarding() {
        return getString("sms_forwarding");
    }

    public boolean getTranscribeVoicemails() {
        return mJson.optBoolean("transcribe_voice_mails");
    }

    /**
     * Keeps the day of month_start and moves it into the current month and year; if that moment
     * has already passed, it moves one month on. For example, with a start day of 20, on the 10th
     * it returns this month's 20th, and on the 25th next month's 20th. An empty or unparsable
     * month_start returns now.
     */
    public Date getNextBillingDate() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();

        String startDateString = mJson.optString("month_start", "");
        if (startDateString.equals("")) {
            return currentDate;
        }

        Date startDate;
        Calendar calendar = GregorianCalendar.getInstance();

        try {
            startDate = dateFormatter.parse(startDateString);
        } catch (ParseException e) {
            return currentDate;
        }

        calendar.setTime(currentDate);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);

        calendar.setTime(startDate);
        calendar.set(Calendar.MONTH, currentMonth);
        calendar.set(Calendar.YEAR, currentYear);

        // The parsed start is at midnight, so on the billing day itself this is already before now
        // and the result moves to next month.
        if (calendar.getTime().before(currentDate)) {
            calendar.add(Calendar.MONTH, 1);
        }

        return calendar.getTime();
    }

    /**
     * Integer division applies: with a limit of 500 and percent 80 the threshold is 400, so 410
     * used minutes gives true. A negative limit always gives false.
     */
    public boolean isOverMinutesPercent(int percent) {
        return this.mJson.has("plan_usage") && getUsage().get("voice_minutes") >= getUsageLimits().get("voice_minutes") * percent / 100 && getUsageLimits().get("voice_minutes") >= 0;
    }

    public boolean isOverMessagesPercent(int percent) {
        return this.mJson.has("plan_usage") && getUsage().get("messages") >= getUsageLimits().get("messages") * percent / 100 && getUsageLimits().get("messages") >= 0;
    }

    /**
     * The flag is read as a string: only "true" in any case gives true, and a missing value or bad
     * settings_json gives false.
     */
    public boolean isCallFlowLocked() {
        try {
            return Boolean.valueOf(new JSONObject(mJson.getString("settings_json")).getString("lock_voice_settings"));
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isSuspendedUser() {
        // Reads the plan through getPlanId, so missing plan data gives false.
        return getPlanId() == 11;
    }

    /**
     * Each setter sends a one-key partial object through update; the getters show the new value
     * only after the server replies.
     */
    public void setDisableIncomingMessages(boolean value) {
        JsonObject json = new JsonObject();
        json.addProperty("disable_incoming_sms", value);
        update(json);
    }

    public void setName(String name) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        update(json);
    }

    public void setAutomatedSmsResponse(String response) {
        JsonObject json = new JsonObject();
        json.addProperty("automated_sms_response", response);
        update(json);
    }

    public void setSignature(String signature) {
        JsonObject json = new JsonObject();
        json.addProperty("signature", signature);
        update(json);
    }

    public void setSmsForwarding(String smsForwarding) {
        JsonObject json = new JsonObject();

        // An empty string is sent as JSON null, which clears the value; getSmsForwarding then
        // reads an empty string.
        if (smsForwarding.equals("")) {
            json.add("sms_forwarding", JsonNull.INSTANCE);
        } else {
            json.addProperty("sms_forwarding", smsForwarding);
        }
        update(json);
    }

    public void setTranscribeVoicemails(boolean value) {
        JsonObject json = new JsonObject();
        json.addProperty("transcribe_voice_mails", value);
        update(json);
    }
}
