/*
 * Asks the user to confirm deleting a contact, then deletes it by one of two paths. show() builds
 * an alert on the host activity, where Yes dismisses, clears and calls delete(). delete() checks
 * the phone number first. It then deletes a server contact directly, or, for an id starting with
 * "local-", converts the record through the API and deletes the contact under the returned id.
 * Success shows a toast and asks the presenter to rebind its data; API failures go to the
 * activity's error handler.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.models.Contact;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.PhoneNumberUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteContactDialog extends BasePersistentDialog {
  Contact contact;
  BasePresenter presenter;
  TorneTorApiService torneTorApiService;
  UserSettings userSettings;

  public DeleteContactDialog(Contact contact, TorneTorApiService torneTorApiService, UserSettings userSettings,
      BasePresenter presenter) {
    this.torneTorApiService = torneTorApiService;
    this.userSettings = userSettings;
    this.contact = contact;
    this.presenter = presenter;
  }

  @Override
  public void show() {
    // Set true before the alert is built; the cancel listener sets it back to false.
    this.shouldShow = true;
    this.activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle).setMessage(
        "Are you sure you want to delete this?")
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            clear();
          }
        })
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            clear();
            delete(contact);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            DeleteContactDialog.this.shouldShow = false;
          }
        })
        .show();
  }

  /**
   * showLoading runs before any check. The number check comes first, so an invalid number never
   * leads to a network call. Example: id "local-7" takes the conversion path, while an id without
   * that prefix is deleted directly.
   */
  public void delete(Contact contact) {
    activity.showLoading("Deleting");
    if (!PhoneNumberUtils.isValidPhoneNumber(contact.getNumber())) {
      activity.showError("Error", "Invalid phone number", userSettings);
    } else if (contact.getId().startsWith("local-")) {
      deleteLocalContact(contact.getId());
    } else {
      contact.delete(activity, new Callback<JsonObject>() {
        @Override
        public void success(JsonObject data, Response response) {
          clear();
          Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
          // Rebinding through the presenter refreshes the screen so the removed contact no longer
          // appears.
          presenter.bindData();
        }

        @Override
        public void failure(RetrofitError error) {
          clear();
          activity.onApiError(new ApiResponse(error), true);
        }
      });
    }
  }

  /**
   * Chains two asynchronous calls: the conversion, then a delete on the converted record.
   * NoSuchRecordError is caught in two places: once around starting the conversion, and once when
   * the converted id is looked up.
   */
  private void deleteLocalContact(String localId) {
    try {
      Contact.convertLocalToReal(activity, localId, new Callback<JsonObject>() {
        @Override
        public void success(JsonObject data, Response response) {
          try {
            // The converted id is read from the response's "id" member. The record is then loaded
            // by that id, and Contact.get throws NoSuchRecordError if no such record exists.
            String realId = data.get("id")
                .getAsString();
            Contact contact = Contact.get(activity, realId);
            contact.delete(activity, new Callback<JsonObject>() {
              @Override
              public void success(JsonObject data, Response response) {
                clear();
                Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
                presenter.bindData();
              }

              @Override
              public void failure(RetrofitError error) {
                clear();
                activity.onApiError(new ApiResponse(error), true);
              }
            });
          } catch (NoSuchRecordError error) {
            activity.showError("Error", "Could not find this contact", userSettings);
          }
        }

        @Override
        public void failure(RetrofitError error) {
          clear();
          activity.onApiError(new ApiResponse(error), true);
        }
      }, torneTorApiService);
    } catch (NoSuchRecordError e) {
      activity.showError("Error", "Could not find the contact", userSettings);
    }
  }
}
