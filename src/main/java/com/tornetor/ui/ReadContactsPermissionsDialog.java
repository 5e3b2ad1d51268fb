/*
 * Shows a non-cancelable alert that explains why contacts access is needed. Its single OK button
 * then requests READ_CONTACTS through ActivityCompat, using InitialActivity's request code so that
 * the result reaches the activity's permission callback.
 */
package com.tornetor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.tornetor.R;
import com.tornetor.activities.InitialActivity;
import com.tornetor.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadContactsPermissionsDialog {

  public void show(final Activity activity) {
    new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
      .setTitle(R.string.read_contact_permissions_title)
      .setMessage(R.string.read_contact_permissions_message)
      .setCancelable(false)
      .setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // READ_CONTACTS is added only when it is not yet granted. If it is already granted, the
          // request goes out with an empty array.
          List<String> permissions = new ArrayList<>();
          if (!AndroidUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            permissions.add(Manifest.permission.READ_CONTACTS);
          }
          // The array is sized to match the list, so toArray fills it and returns that same array.
          final String[] array = new String[permissions.size()];
          ActivityCompat.requestPermissions(activity, permissions.toArray(array), InitialActivity.PERMISSIONS_FOR_READ_CONTACTS);
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Has no effect; setCancelable(false) already stops back presses and outside taps from
          // dismissing the dialog.
          return;
        }
      })
      .show();
  }
}
