/*
 * Asks for microphone and phone-state access before an outgoing call. OK requests just the
 * permissions not yet held, with PERMISSIONS_FOR_OUTGOING_CALL as request code, and the dialog is
 * stored in activity.mDialog so the activity's clearDialog can dismiss it.
 */
package com.tornetor.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.tornetor.R;
import com.tornetor.util.AndroidUtils;

import java.util.ArrayList;

public class CallingPermissionsDialog extends BasePersistentDialog {
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void show() {
        // Set before showing so a reload redeploys the dialog; OK does not reset it, only cancel
        // or clear() do.
        shouldShow = true;

        activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(R.string.calling_permissions_title)
                .setMessage(R.string.calling_permissions_message)
                .setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> perms = new ArrayList<String>();

                        if (!AndroidUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            perms.add(Manifest.permission.RECORD_AUDIO);
                        }

                        if (!AndroidUtils.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                            perms.add(Manifest.permission.READ_PHONE_STATE);
                        }

                        // Sized exactly, so toArray fills this array instead of allocating one;
                        // requestPermissions on the activity needs Android M, hence the TargetApi
                        // annotation.
                        String[] permArray = new String[perms.size()];
                        // The request code is passed back to the activity's permission result
                        // callback.
                        activity.requestPermissions(perms.toArray(permArray), KeypadScreen.Presenter.PERMISSIONS_FOR_OUTGOING_CALL);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        shouldShow = false;
                    }
                })
                .show();
    }
}
