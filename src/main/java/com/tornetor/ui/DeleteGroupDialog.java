/*
 * Confirms and then deletes a group. The constructor sets only the group, and delete() uses none
 * of the other fields. Both Yes and No call clear(); Yes then starts the delete. On success the
 * dialog clears, shows a toast and leaves the current screen by a back press. On failure the error
 * goes to the activity's API error handler.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.models.Group;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.tornetor.TorneTorApiService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteGroupDialog extends BasePersistentDialog {
  Group group;
  BasePresenter presenter;
  TorneTorApiService torneTorApiService;
  UserSettings userSettings;

  /**
   * Only the group is assigned here; presenter, service and settings keep their defaults unless
   * set from elsewhere.
   */
  public DeleteGroupDialog(Group group) {
    this.group = group;
  }

  @Override
  public void show() {
    this.shouldShow = true;
    this.activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle).setMessage(
        "Are you sure you want to delete this?")
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            clear();
          }
        })
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            clear();
            // clear() runs before delete(), and delete() then shows its own loading state on the
            // activity.
            delete();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            DeleteGroupDialog.this.shouldShow = false;
          }
        })
        .show();
  }

  public void delete() {
    activity.showLoading("Deleting");
    this.group.delete(activity, new Callback<JsonObject>() {
      @Override
      public void success(JsonObject data, Response response) {
        clear();
        Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
        // Returns from the current screen once the group is gone, instead of rebinding data as the
        // contact dialog does.
        activity.onBackPressed();
      }

      @Override
      public void failure(RetrofitError error) {
        activity.onApiError(new ApiResponse(error), true);
      }
    });
  }
}
