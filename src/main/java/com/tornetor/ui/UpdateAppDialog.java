/*
 * Shows an app update prompt as the activity's current dialog, with three answers that each record
 * something and then call clear(). "No" stores the offered build number under do_not_ask, and
 * "later" stores the current time under ask_after. Both go into the private "update" preferences.
 * "Now" opens the store page. shouldShow is set true before the dialog is built and false when it
 * is cancelled.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tornetor.R;
import com.tornetor.models.AppInfo;

public class UpdateAppDialog extends BasePersistentDialog {

    /**
     * A market-scheme URI for this app's store page, opened with ACTION_VIEW by the positive
     * button.
     */
    private static final String PLAY_STORE_URI = "market://details?id=com.tornetor";

    private AppInfo appInfo;

    public UpdateAppDialog(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public void show() {
        shouldShow = true;
        // The activity's existing dialog is cleared before mDialog is overwritten with this one.
        activity.clearDialog();

        // The title is the update title string with the version number appended directly; no
        // separator is added here.
        activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(activity.getString(R.string.update_dialog_title)
                        + appInfo.getVersionNumber())
                .setMessage(activity.getString(R.string.update_dialog_text))
                .setNegativeButton(activity.getString(R.string.update_dialog_no), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Saves the build number as an int, not the version string.
                                // apply() writes it in the background, and the dialog is cleared
                                // right after.
                                activity.getSharedPreferences("update", Context.MODE_PRIVATE)
                                        .edit()
                                        .putInt("do_not_ask",
                                                appInfo.getBuildNumber())
                                        .apply();
                                clear();
                            }
                        })
                .setNeutralButton(activity.getString(R.string.update_dialog_later), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Records the moment the user chose "later", in milliseconds since
                                // the epoch.
                                activity.getSharedPreferences("update", Context.MODE_PRIVATE)
                                        .edit()
                                        .putLong("ask_after", System
                                                .currentTimeMillis())
                                        .apply();
                                clear();
                            }
                        })
                .setPositiveButton(activity.getString(R.string.update_dialog_now), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // clear() runs after startActivity returns; the store screen is
                                // only requested at that point.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                        (PLAY_STORE_URI)));
                                clear();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling by back press or an outside tap only sets shouldShow to false
                        // and does not call clear().
                        shouldShow = false;
                    }
                })
                .show();
    }
}
