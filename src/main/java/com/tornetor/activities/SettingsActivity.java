/*
 * Main settings menu. It shows the user's name and number and opens the upgrade, account, calling
 * and message settings screens, or logs out. onCreate wires the rows, starts one settings refresh
 * and binds the current values. While the screen is resumed, a UserSettings.UPDATE receiver
 * rebinds the name and number.
 */
package com.tornetor.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.util.Format;

import org.json.JSONObject;

public class SettingsActivity extends BaseLoggedInActivity {

    public static final String TAG = "SettingsActivity";

    private View mAccountSettings, mCallingSettings, mMessageSettings, mLogout, mUpgradeButton, mTopBackButton;
    private TextView mName, mNumber;

    public static void start(Context context) {
        Intent starter = new Intent(context, SettingsActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);

        mName = (TextView) findViewById(R.id.name_tag_name);
        mNumber = (TextView) findViewById(R.id.name_tag_number);
        mTopBackButton = findViewById(R.id.top_back_button);
        mUpgradeButton = findViewById(R.id.upgrade_button);
        mAccountSettings = findViewById(R.id.account_section);
        mCallingSettings = findViewById(R.id.calling_section);
        mMessageSettings = findViewById(R.id.message_section);

        mLogout = findViewById(R.id.logout_section);

        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeActivity.start(SettingsActivity.this);
            }
        });

        mAccountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AccountSettingsActivity.start(SettingsActivity.this);
            }
        });

        mCallingSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CallingSettingsActivity.start(SettingsActivity.this);
            }
        });

        mMessageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageSettingsActivity.start(SettingsActivity.this);
            }
        });

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLogout();
            }
        });

        mTopBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBack();
            }
        });

        // A long press copies the formatted number on screen to the clipboard and confirms with a
        // toast. Returning true consumes the press.
        mNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("phone number", mNumber.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(SettingsActivity.this, "Number Copied", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Settings refresh once per creation, not on every resume. onComplete is empty, so the
        // result reaches the screen only through the UPDATE receiver.
        runLoader(new JsonLoader() {
            @Override
            public JSONObject run(Context context) {
                return userSettings.refresh();
            }

            @Override
            public void onComplete(Context context, JSONObject result) {

            }
        });

        bindData();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with Events.off in onPause, so the receiver lives only while the screen is
        // resumed.
        Events.on(this, "UserSettings.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject object) {
                bindData();
            }
        });

    }

    @Override
    protected void onPause() {
        Events.off(this, "UserSettings.UPDATE");
        super.onPause();
    }

    public void bindData() {
        // Skips binding while userSettings is null.
        if (userSettings != null) {
            mName.setText(userSettings.getName());
            mNumber.setText(Format.phoneNumber(Format.phoneNumber(userProfile.getTorneTorNumber())));
        }
    }

    /**
     * Shows a loading dialog, then runs userSession.logout on its own thread so the main thread is
     * not blocked.
     */
    public void onClickLogout() {

        showLoading("Logging Out");

        new Thread(new Runnable() {
            @Override
            public void run() {
                userSession.logout();
            }
        }, TAG + ".onCLickLogout").start();
    }

}
