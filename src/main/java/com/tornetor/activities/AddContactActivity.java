/*
 * Lets the user enter a contact name and number and creates the contact through the API service,
 * closing the screen on success. Cancel closes without saving, and both the Done button and the
 * number field's editor action go through save.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.models.Contact;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.PhoneNumberUtils;

import retrofit.client.Response;

public class AddContactActivity extends BaseLoggedInActivity {

  public static final String TAG = "AddContactActivity";

  private EditText mNumberView;

  private EditText mNameView;

  private View mCancelButton;

  private View mDoneButton;

  private TextView mDisclaimer;

  public static void start(Context context) {
    Intent intent = new Intent(context, AddContactActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_add);
    mDisclaimer = (TextView) findViewById(R.id.disclaimer);
    mNameView = (EditText) findViewById(R.id.name);
    mNumberView = (EditText) findViewById(R.id.number);
    mCancelButton = findViewById(R.id.top_cancel_button);
    mDoneButton = findViewById(R.id.top_done_button);

    mCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // Tapping the disclaimer opens its terms page in an app that can view web pages.
    mDisclaimer.setClickable(true);
    mDisclaimer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String url = "https://www.messaging.example/terms";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
      }
    });

    // Formats the number as it is typed; save normalizes it before sending.
    mNumberView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

    // Any editor action saves; a hardware Enter saves on its key down only. Returning true
    // consumes the action.
    mNumberView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
          save();
        }
        return true;
      }
    });
    mDoneButton.setFocusable(true);
    mDoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        save();
      }
    });
  }

  /**
   * Checks the name first, then the number, so with both empty only "Name Required" is shown;
   * either error stops the request.
   */
  public void save() {
    if (mNameView.getText().length() == 0) {
      showError("Name Required", "A contact name is required.", userSettings);
    } else if (mNumberView.getText().length() == 0) {
      showError("Number Required", "A contact number is required.", userSettings);
    } else {
      // The loading indicator stays up while the create request runs; on success a toast is shown
      // and the screen finishes.
      showLoading("Adding");
      Contact.create(AddContactActivity.this, mNameView.getText().toString(),
          PhoneNumberUtils.normalize(mNumberView.getText().toString()),
          new BaseCallback(AddContactActivity.this, userSettings) {
            @Override
            public void success(JsonObject data, Response response) {
              Toast.makeText(AddContactActivity.this, "Contact Saved", Toast.LENGTH_LONG).show();
              finish();
            }
          }, torneTorApiService);
    }
  }
}
