/*
 * Lets the user choose between calls to the app and the cell bridge with a switch. The switch
 * starts checked when presenter.useCellBridge() is false; on OK a changed choice is applied
 * through SipDevices.enableTorneTor on a background thread while the presenter shows a loading
 * dialog. Any dismissal clears the re-show flag.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import com.tornetor.R;
import com.tornetor.models.SipDevices;

public class CellCallToggleDialog extends BasePersistentDialog {
    SipDevices sipDevices;
    KeypadScreen.Presenter presenter;

    public CellCallToggleDialog(KeypadScreen.Presenter presenter, SipDevices devices) {
        this.presenter = presenter;
        this.sipDevices = devices;
    }

    @Override
    public void show() {
        shouldShow = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.activity_settings_voip, null))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked dialog itself: a keypad rebind may have cleared activity.mDialog.
                        SwitchCompat swtch = (SwitchCompat) ((AlertDialog) dialog).findViewById(R.id.voip_value);
                        final boolean sendingCallsToWeb = swtch.isChecked();

                        // Only a changed setting triggers enableTorneTor, which runs on its own
                        // thread.
                        if (sendingCallsToWeb != sipDevices.isSendingCallsToApp()) {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sipDevices.enableTorneTor(sendingCallsToWeb);
                                }
                            }, "KeyPadFragment.mVoip.onClick()")).start();

                            // Cleared at once so a later onLoad does not redeploy the toggle while
                            // the change is applied.
                            shouldShow = false;
                            // The loading title follows the new choice: checked gives
                            // enable_web_calls, unchecked gives enable_cell_bridge.
                            presenter.showLoadingIfOnScreen(activity.getString(sendingCallsToWeb ? R.string.enable_web_calls : R.string.enable_cell_bridge));
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shouldShow = false;
                    }
        });
        activity.mDialog = builder.show();

        // The dialog's views exist only after show(), so the switch is set here and not before.
        SwitchCompat vSwitch = (SwitchCompat) activity.mDialog.findViewById(R.id.voip_value);
        vSwitch.setChecked(!presenter.useCellBridge());
    }
}
