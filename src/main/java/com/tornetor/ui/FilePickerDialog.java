/*
 * Shows a three-button attachment picker: pick any file, take a photo, or dismiss. Each button
 * that acts clears the dialog. The file and camera buttons start an activity for a result, using a
 * request code from FilePickerUtils. For the camera, an empty JPEG is first created in the public
 * Pictures folder and exposed through a FileProvider URI. That URI is stored in the static
 * mLastFileUri, the only place this code keeps the photo's location after the camera starts.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tornetor.R;
import com.tornetor.util.FilePickerUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FilePickerDialog extends BasePersistentDialog {

  /**
   * Static, so it outlives this dialog instance and is overwritten by each camera launch.
   */
  public static Uri mLastFileUri;

  @Override
  public void show() {
    this.shouldShow = true;
    // Drops any dialog the activity currently holds before this one is built and assigned to
    // mDialog.
    this.activity.clearDialog();

    LayoutInflater inflater = activity.getLayoutInflater();
    View layout = inflater.inflate(R.layout.dialog_attachment_picker, null, false);

    View fileButton = layout.findViewById(R.id.file_button);
    View cameraButton = layout.findViewById(R.id.camera_image_button);
    View dismissButton = layout.findViewById(R.id.dismiss_button);

    fileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clear();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // The request code comes back in the activity's result callback. Using GET_ATTACHMENT here
        // and GET_CAMERA_ATTACHMENT for the camera tells a picked file from a photo.
        activity.startActivityForResult(intent, FilePickerUtils.GET_ATTACHMENT);
      }
    });

    cameraButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no camera feature or no app that handles image capture, the click does nothing and
        // the dialog stays open, because clear() is inside this branch.
        if (activity.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA)
            && FilePickerUtils.isIntentAvailable(activity, MediaStore.ACTION_IMAGE_CAPTURE)) {
          clear();
          // The name is "image" followed by year-month-day-hour-minute-second. Two captures in the
          // same second share a name, and since the file then exists, it is reused rather than
          // recreated.
          String fileName = "image" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());

          try {
            File mediaDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File photoFile = new File(mediaDirectory, fileName + ".jpg");

            if (!photoFile.exists()) {
              photoFile.createNewFile();
            }

            // The authority is the package name plus ".fileprovider", which FileProvider requires
            // to match a provider declared for the app. The camera app writes the photo through
            // this content URI.
            mLastFileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext()
                .getPackageName() + ".fileprovider", photoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mLastFileUri);
            // Grants the receiving app read access to the URI passed as EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, FilePickerUtils.GET_CAMERA_ATTACHMENT);
          } catch (IOException e) {
            Toast.makeText(activity, "Sorry there was a problem getting a picture, please try again", Toast.LENGTH_SHORT)
                .show();
          }
        }
      }
    });

    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clear();
      }
    });

    // The custom layout becomes the dialog body. Only cancelling through the system resets
    // shouldShow; the buttons rely on clear().
    activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle).setView(layout)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            FilePickerDialog.this.shouldShow = false;
          }
        })
        .show();
  }
}
