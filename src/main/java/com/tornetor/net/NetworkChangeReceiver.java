/*
 * Tracks whether the device has Wi-Fi or mobile connectivity. On each connectivity broadcast it
 * recomputes the state, stores it in permanent prefs, and fires the UPDATE event only when the new
 * state differs from the stored one. isConnected reads that stored flag, and KazooApi.execute
 * checks it before sending a request.
 */
package com.tornetor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Serves both as the prefs key for the stored flag and as the key in the UPDATE payload.
     */
    public static final String IS_CONNECTED = "is_connected";
    private static final String WIFI = "wifi";
    private static final String CELL = "cell";

    public static String TAG = "NetworkChangeReceiver";
    /**
     * Event name fired on a change, with a payload such as {"is_connected":false}.
     */
    public static String UPDATE = TAG + ".UPDATE";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile info is null on devices without mobile networking, which is why every use of it
        // checks for null.
        NetworkInfo netInfoCell = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        Logger.getInstance().logD(TAG, "Network changed, wifi connected: " + netInfoWifi.isConnected() +
                " cell connected: " + (netInfoCell != null && netInfoCell.isConnected()));

        // The stored flag is read before it is overwritten; doing these two steps the other way
        // round would hide every change.
        boolean lastConnected = isConnected(context);
        boolean currentConnected = netInfoWifi.isConnected() || (netInfoCell != null && netInfoCell.isConnected());
        saveConnectionState(context, currentConnected);

        if (currentConnected != lastConnected) {
            JSONObject payload = new JSONObject();
            try {
                payload.put(IS_CONNECTED, currentConnected);
            } catch (JSONException e) {
            }
            Events.trigger(UPDATE, payload);
        }
        if (currentConnected) {
            Logger.getInstance().logD(TAG, "Network available");
            // Wi-Fi is reported as the type when both networks are up.
            String type = netInfoWifi.isConnected() ? WIFI : CELL;
            Logger.getInstance().logD(TAG, "Connection Type: " + type);
        } else {
            Logger.getInstance().logI(TAG, "Network unavailable");
        }
    }

    public static boolean isConnected(Context context) {
        // Defaults to true, so until a broadcast has been stored the device counts as connected.
        return AndroidUtils.getBoolFromPermanentPrefs(context, TAG, IS_CONNECTED, true);
    }

    private void saveConnectionState(Context context, boolean isConnected) {
        AndroidUtils.saveToPermanentPrefs(context, TAG, IS_CONNECTED, isConnected);
    }
}
