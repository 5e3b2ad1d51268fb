/*
 * Starts TelephonyService when it receives a broadcast, but only if the app's user session is in
 * the LOGGED_IN state.
 */
package com.tornetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tornetor.models.UserSession;
import com.tornetor.telephony.TelephonyService;

/**
 * Creating broadcast receiver to handle device startup
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (((Application)context.getApplicationContext()).getSession().getState() == UserSession.State.LOGGED_IN) {
            // From Android O on, the service is started as a foreground service, which the
            // platform requires to call startForeground soon after; older versions use a plain
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, TelephonyService.class));
            } else {
                context.startService(new Intent(context, TelephonyService.class));
            }
        }
    }

}
