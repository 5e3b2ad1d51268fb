/*
 * Edit screen for one contact's name, number, email and Twitter handle, plus a read-only list of
 * the groups the contact belongs to. initialize looks up the views and wires the buttons, and
 * bindModel writes the model's values into those same views, so initialize has to run first.
 * Tapping the groups row opens EditContactGroupsActivity for the same contact id. Done, or the
 * keyboard's Done action on the Twitter field, copies the fields into the model and saves it. Only
 * a successful save announces the contact sync event, shows a toast and closes the screen.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Contact;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

import java.util.LinkedList;
import java.util.List;

import retrofit.client.Response;

public class EditContactActivity extends BaseModelActivity<Contact> {

    public static final String TAG = "EditContactActivity";
    private View mCancel;
    private View mDone;

    private EditText mName;
    private EditText mNumber;
    private TextView mGroups;
    private EditText mEmail;
    private EditText mTwitter;

    private View mGroupsHolder;

    /**
     * The contact id goes in the "id" extra, the same key EditContactGroupsActivity.start uses.
     */
    public static void start(Context context, String contactId) {
        Intent i = new Intent(context, EditContactActivity.class);
        i.putExtra("id", contactId);
        context.startActivity(i);
    }

    @Override
    public void initialize() {
        mCancel = this.findViewById(R.id.cancel_button);
        mDone = this.findViewById(R.id.done_button);
        mName = (EditText) this.findViewById(R.id.contact_name);
        mNumber = (EditText) this.findViewById(R.id.contact_number);
        mGroups = (TextView) findViewById(R.id.contact_groups);
        mGroupsHolder = findViewById(R.id.contact_groups_holder);
        mEmail = (EditText) this.findViewById(R.id.contact_email);
        mTwitter = (EditText) findViewById(R.id.contact_twitter);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDone();
            }
        });

        // Reformats the number while it is typed; save() normalizes it again.
        mNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mGroupsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEditGroups();
            }
        });

        // The last field's keyboard Done action saves just like the Done button. Returning true
        // consumes that action, and any other action returns false so the default handling still
        // runs.
        mTwitter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickDone();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void bindModel() {
        // The group names are joined with ", " below, so a contact in groups Family and Work shows
        // "Family, Work". A contact in no group shows empty text.
        List<String> groupNames = new LinkedList<String>();
        Cursor cursor = mModel.getGroups(DatabaseHelper.getInstance(application));
        try {
            // The count check skips positioning and iteration entirely when the contact belongs to
            // no group.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Group group = new Group(cursor, application);
                    groupNames.add(group.getName());
                    cursor.moveToNext();
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if building a Group from a
            // row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        String contactName = mModel.getName();
        // The "[No Name]" placeholder is shown as an empty field, so saving without typing a name
        // stores an empty string instead of the placeholder.
        if ("[No Name]".equals(contactName)) {
            contactName = "";
        }
        mName.setText(contactName);
        // The stored number is formatted for display here, and save() normalizes whatever is in
        // the field before it is sent.
        mNumber.setText(Format.phoneNumber(mModel.getNumber()));
        mGroups.setText(TextUtils.join(", ", groupNames));
        mEmail.setText(mModel.getEmail());
        mTwitter.setText(mModel.getTwitter());
    }

    @Override
    public Contact fetchModel(String modelId) throws NoSuchRecordError {
        return Contact.get(this, modelId);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_contact_edit;
    }

    @Override
    public void save() {
        // Field values are copied into the model before save, so the request carries the edited
        // text, with the number normalized as AddContactActivity does.
        mModel.setName(mName.getText().toString())
                .setNumber(PhoneNumberUtils.normalize(mNumber.getText().toString()))
                .setEmail(mEmail.getText().toString())
                .setTwitter(mTwitter.getText().toString());
        // Only success is overridden, so what happens when the save fails is left to BaseCallback.
        mModel.save(this, new BaseCallback(this, userSettings) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // EditContactGroupsActivity refreshes on this event name, so other open screens
                // learn the contact changed.
                trigger("SyncService.SYNC_CONTACTS_COMPLETE", null);
                clearDialog();
                Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
                // finish() is reached only on success, so a failed save leaves the screen open
                // with the user's edits intact.
                finish();
            }
        });
    }

    public void onClickCancel() {
        finish();
    }

    public void onClickDone() {
        save();
    }

    public void onClickEditGroups() {
        EditContactGroupsActivity.start(this, mModel.getId());
    }
}
