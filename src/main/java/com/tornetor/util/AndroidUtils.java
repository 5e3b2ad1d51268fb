/*
 * Static helpers that read device and app facts, write to the clipboard, wrap SharedPreferences
 * and convert between Gson and org.json trees. The telephony readers ask hasPermission first and
 * fall back to a fixed value when READ_PHONE_STATE is missing: an empty string, or true for the
 * call check. The preference helpers come in two families: one writes to a file the caller names,
 * the other writes to the single "User" file under a prefixed key, and clearUserPrefs wipes that
 * file as a whole.
 */
package com.tornetor.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Patterns;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornetor.Application;
import com.tornetor.Logger;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtils {
    public static final String TAG = "AndroidUtils";


    /**
     * Collects the account names that match the platform's email pattern, in account order, with
     * duplicates dropped. Accounts with other names are skipped, and a device with no accounts
     * gives an empty array.
     */
    public static String[] getDeviceEmails(Context context) {
        ArrayList<String> emails = new ArrayList<String>();
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager =
                AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (pattern.matcher(account.name).matches()) {
                if (!emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    public static String getDefaultPhoneNumber(Context context) {
        String number = null;
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager phoneManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            number = phoneManager.getLine1Number();
        }
        // A missing permission and a null from the telephony service both end as an empty string,
        // so callers never get null here.
        if (number == null) {
            number = "";
        }
        return number;
    }

    public static boolean isOnNativeCall(Context context) {
        // without the permission the call state is unknown, so a call is assumed
        boolean onCall = true;
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager phoneManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneState =
                    phoneManager.getCallState();
            // Only the off-hook state counts as a call; a ringing or idle phone gives false.
            onCall = phoneState == TelephonyManager.CALL_STATE_OFFHOOK;
        }
        return onCall;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, checked
        // case-sensitively: maker "Foo" with model "Foo Z1" gives "Foo Z1", and with model "Z1"
        // also gives "Foo Z1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getVersionInfo(Context context) {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Yields the version name followed by the code in brackets, for example "2.3.1 (57)".
            version = pInfo.versionName + " (" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown Package";
        }
        return version;
    }

    public static String getCarrier(Context context) {
        String carrierName = "";
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        }
        return carrierName;
    }

    public static int getBuildNumber(Context context) {
        int buildNumber = -1;
        try {
            buildNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            buildNumber = -1;
        }
        return buildNumber;
    }

    /**
     * Always returns true. Below API 11 the older text clipboard is used; from API 11 on, a
     * plain-text ClipData with a fixed label replaces the primary clip.
     */
    public static boolean copyText(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard =
                    (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = ClipData.newPlainText("Messenger", text);
            clipboard.setPrimaryClip(clip);
        }
        return true;
    }

    /**
     * Every save uses apply(), which updates the in-memory preferences at once and writes to disk
     * in the background, so a read right after the save sees the new value.
     */
    public static void saveToPermanentPrefs(Context context, String prefPageName, String key, boolean value) {
        context.getSharedPreferences(prefPageName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void saveToPermanentPrefs(Context context, String prefPageName, String key, String value) {
        context.getSharedPreferences(prefPageName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveToPermanentPrefs(Context context, String prefPageName, String key, int value) {
        context.getSharedPreferences(prefPageName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /**
     * A missing key reads as an empty string here, as false for booleans unless a default is
     * passed, and as 0 for ints.
     */
    public static String getFromPermanentPrefs(Context context, String prefPageName, String key) {
        return context.getSharedPreferences(prefPageName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static boolean getBoolFromPermanentPrefs(Context context, String prefPageName, String key, boolean defaultValue) {
        return context.getSharedPreferences(prefPageName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static boolean getBoolFromPermanentPrefs(Context context, String prefPageName, String key) {
        return getBoolFromPermanentPrefs(context, prefPageName, key, false);
    }

    public static int getIntFromPermanentPrefs(Context context, String prefPageName, String key) {
        return context.getSharedPreferences(prefPageName, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * The stored key is prefix plus key with no separator, so prefix "ab" with key "c" and prefix
     * "a" with key "bc" both use "abc".
     */
    public static void saveToUserPrefs(Context context, String prefix, String key, String value) {
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString(prefix + key, value).apply();
    }

    public static void saveToUserPrefs(Context context, String prefix, String key, boolean value) {
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putBoolean(prefix + key, value).apply();
    }

    public static void saveToUserPrefs(Context context, String prefix, String key, int value) {
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putInt(prefix + key, value).apply();
    }

    public static String getFromUserPrefs(Context context, String prefix, String key) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getString(prefix + key, "");
    }

    public static boolean getBoolFromUserPrefs(Context context, String prefix, String key) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getBoolean(prefix + key, false);
    }

    /**
     * Unlike the permanent int getter, a missing key here reads as -1 rather than 0.
     */
    public static int getIntFromUserPrefs(Context context, String prefix, String key) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getInt(prefix + key, -1);
    }

    /**
     * Removes every key in the "User" file whatever its prefix; files written by the permanent
     * helpers are left alone.
     */
    public static void clearUserPrefs(Context context) {
        SharedPreferences.Editor shPrefEditor = context.getSharedPreferences("User", Context.MODE_PRIVATE).edit();
        shPrefEditor.clear();
        shPrefEditor.apply();
    }

    /**
     * Converts by serializing the Gson tree and reparsing the text with org.json. If that parse
     * fails, the error is logged and an empty object is returned instead of null.
     */
    public static JSONObject gsonToJson(JsonObject gson) {
        JSONObject json = null;
        try {
            json = new JSONObject(gson.toString());
        } catch (JSONException ex) {
            json = new JSONObject();
            Logger.getInstance().logE(TAG, "Error converting Gson to Json: " + gson.toString());
        }
        return json;
    }

    /**
     * Only the first element of the array survives. An empty array, or one whose first element is
     * not an object, makes the parse throw and yields an empty object.
     */
    public static JSONObject gsonToJson(JsonArray gson) {
        JSONObject json = null;
        try {
            JSONArray jsonArray = new JSONArray(gson.toString());
            json = jsonArray.getJSONObject(0);
        } catch (JSONException ex) {
            json = new JSONObject();
            Logger.getInstance().logE(TAG, "Error converting Gson to Json: " + gson.toString());
        }
        return json;
    }

    /**
     * Reparses the org.json text with Gson and casts the root to an object; the cast holds because
     * a JSONObject always serializes as an object.
     */
    public static JsonObject jsonToGson(JSONObject json) {
        JsonParser parser = new JsonParser();
        return (JsonObject) parser.parse(json.toString());
    }

    /**
     * Checks against the context stored in Application, not a caller's context, so it takes no
     * Context argument.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  // Okay in API < 23
            return true;
        }
        return Application.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
