package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tornetor.R;

/**
 * Shows the keypad call layout. Without buttons, cancelling closes it; any dismissal, also by the
 * keypad clearing its dialog, clears the re-show flag.
 */
public class CellCallDialog extends BasePersistentDialog {
    KeypadScreen.Presenter presenter;

    public CellCallDialog(KeypadScreen.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void show() {
        shouldShow = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.activity_keypad_call_dialog, null))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shouldShow = false;
                    }
                });
        // Stored as the activity's mDialog, so clearDialog and onPause dismiss it.
        activity.mDialog = builder.show();
    }
}
