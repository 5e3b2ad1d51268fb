/*
 * Lets the user name a new group, creates it through the API service, and then opens
 * EditGroupContactsActivity for the id returned in the response.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.models.Group;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.AndroidUtils;

import retrofit.client.Response;

public class AddGroupActivity extends BaseLoggedInActivity {
  public static final String TAG = "AddGroupActivity";

  private View mCancelButton;

  private View mDoneButton;

  private TextView mGroupName;

  public static void start(Context context) {
    Intent intent = new Intent(context, AddGroupActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_add);

    mCancelButton = findViewById(R.id.top_cancel_button);
    mDoneButton = findViewById(R.id.top_done_button);

    mGroupName = (TextView) findViewById(R.id.group_name);

    mCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    mDoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickDone();
      }
    });
  }

  public void onClickDone() {
    // Sends the field's current text as the group name.
    showLoading("Adding Group");
    Group.create(AddGroupActivity.this, mGroupName.getText().toString(),
        new BaseCallback(AddGroupActivity.this, userSettings) {
          @Override
          public void success(JsonObject data, Response response) {
            Toast.makeText(AddGroupActivity.this, "Added Group",
                Toast.LENGTH_SHORT).show();
            // This screen does not call finish, so it stays under the contact-editing screen.
            EditGroupContactsActivity.start(AddGroupActivity.this, AndroidUtils
                .gsonToJson(data).optString("id"));
          }
        }, torneTorApiService);

  }
}
