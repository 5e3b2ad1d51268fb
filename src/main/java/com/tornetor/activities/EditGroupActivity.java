/*
 * Edit screen for a group's name, its text-to-join switch and its keyword. It also shows the
 * member count and help text that embeds the account's number. bindModel fills the views that
 * initialize looks up. onClickDone copies the three editable values back into the model before
 * calling the inherited save(). The member list itself is edited on EditGroupContactsActivity,
 * opened with this group's id.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.util.Format;

import org.json.JSONObject;

public class EditGroupActivity extends BaseModelActivity<Group> {
    public static final String TAG = "EditGroupActivity";
    private View mCancelButton;
    private View mDoneButton;

    private EditText mName;
    private TextView mContacts;
    private View mEditGroupContactsButton;
    private SwitchCompat mTextToJoin;
    private TextView mTextToJoinHelp;
    private EditText mKeyword;

    /**
     * The group id is passed in the "id" extra and is read back by fetchModel's caller.
     */
    public static void start(Context context, String groupId) {
        Intent i = new Intent(context, EditGroupActivity.class);
        i.putExtra("id", groupId);
        context.startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The help text embeds the account's TorneTor number, so a profile update re-renders the
        // screen.
        on("UserProfile.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject event) {
                refresh();
            }
        });
        refresh();
    }

    @Override
    protected void onPause() {
        // Removing the listener here pairs with the on() in onResume, so profile updates are
        // handled only while the screen is visible.
        off("UserProfile.UPDATE");
        super.onPause();
    }

    @Override
    public void initialize() {
        mCancelButton = this.findViewById(R.id.top_cancel_button);
        mDoneButton = this.findViewById(R.id.top_done_button);
        mName = (EditText) this.findViewById(R.id.group_name);
        mContacts = (TextView) this.findViewById(R.id.group_size);
        mEditGroupContactsButton = this.findViewById(R.id.edit_group_contacts_button);
        mTextToJoin = (SwitchCompat) this.findViewById(R.id.group_text_to_join);
        mTextToJoinHelp = (TextView) this.findViewById(R.id.group_text_to_join_help);
        mKeyword = (EditText) this.findViewById(R.id.group_keyword);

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

        mEditGroupContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEditGroupContacts();
            }
        });
    }

    @Override
    public void bindModel() {
        mName.setText(mModel.getName());
        DatabaseHelper helper = DatabaseHelper.getInstance(application);
        String contactsText;
        // The count picks singular or plural. A count of 1 shows "1 Contact", while 0 shows "0
        // Contacts" and 3 shows "3 Contacts".
        if (mModel.getRealSize(helper) == 1) {
            contactsText = "1 Contact";
        } else {
            contactsText = mModel.getRealSize(helper) + " Contacts";
        }
        mContacts.setText(contactsText);
        mTextToJoin.setChecked(mModel.getTextToSubscribe());
        mKeyword.setText(mModel.getSlug());

        // Without a loaded profile there is no number to insert, so the help text keeps whatever
        // the layout set.
        if (userProfile != null) {
            String textToFormat = getResources().getString(R.string.help_text_to_join);
            // Every "{NUMBER}" placeholder in the help string is replaced by the account's
            // formatted TorneTor number.
            CharSequence textFormatted = TextUtils.replace(
                    textToFormat,
                    new String[] {"{NUMBER}"},
                    new String[] { Format.phoneNumber(userProfile.getTorneTorNumber()) }
            );
            mTextToJoinHelp.setText(textFormatted);
        }
    }

    @Override
    public Group fetchModel(String modelId) throws NoSuchRecordError {
        // Unlike the contact screens, groups are loaded through the shared database helper.
        return Group.get(this, DatabaseHelper.getInstance(application), modelId);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_group_edit;
    }

    /**
     * The model setters must run before save(), because save() works from the model and not from
     * the views.
     */
    public void onClickDone() {
        mModel.setName(mName.getText().toString());
        mModel.setTextToSubscribe(mTextToJoin.isChecked());
        mModel.setSlug(mKeyword.getText().toString());
        save();
    }

    public void onClickEditGroupContacts() {
        // The group id is passed on, so the contacts screen edits this same group.
        EditGroupContactsActivity.start(this, mModel.getId());
    }
}
