/*
 * Shows a persistent dialog offering to import the device's contacts. show() checks the
 * READ_CONTACTS permission once and uses the result to pick the message and the Import action:
 * without permission, Import asks the activity for it, and with it, Import runs
 * Contact.importContacts with the application, API service and database helper. The shouldShow
 * flag, activity and clear() come from BasePersistentDialog; shouldShow is set on show and reset
 * only by the cancel listener.
 */
package com.tornetor.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Contact;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

public class ImportDialog extends BasePersistentDialog {
    TorneTorApiService torneTorApiService;
    DatabaseHelper databaseHelper;

    public ImportDialog(TorneTorApiService torneTorApiService, DatabaseHelper databaseHelper) {
        this.torneTorApiService = torneTorApiService;
        this.databaseHelper = databaseHelper;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void show() {
        shouldShow = true;
        // Captured as a final local so both the message and the Import handler use the same
        // answer, even if the permission changes while the dialog is open.
        final boolean shouldRequestPermission = !AndroidUtils.hasPermission(Manifest.permission.READ_CONTACTS);

        // The built dialog is stored in the activity's mDialog field, giving the activity a
        // reference to the dialog currently shown.
        activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle("Import Contacts")
                .setMessage(shouldRequestPermission? R.string.dialog_import_contacts_need_permission : R.string.dialog_import_contacts)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clear();
                    }
                })
                .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        clear();

                        if(shouldRequestPermission){
                            // The request code identifies this request in the activity's
                            // permission-result callback. No import happens on this path.
                            activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, ContactListScreen.Presenter.PERMISSION_REQUEST_FOR_IMPORT);
                        }else{
                            // Receives the application rather than the activity as its context.
                            Contact.importContacts(
                                    activity.getApplication(),
                                    torneTorApiService,
                                    databaseHelper);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // onCancel fires on back press or outside touch, not when a button handler
                        // calls dismiss().
                        shouldShow = false;
                    }
                })
                .show();
    }
}
