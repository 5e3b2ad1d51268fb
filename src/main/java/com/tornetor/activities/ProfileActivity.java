/*
 * Shows the account summary: name, formatted number, plan name, a usage bar for each of four
 * limits, a renewal or trial countdown and a fair use note. onCreate refreshes the profile,
 * settings and enterprise subscription on a background thread. onResume registers UPDATE receivers
 * for those three models, and each one rebuilds the screen through bindData. Settings updates also
 * start a one-time avatar download. Its result is stored in mAvatarImage and shown on the next
 * bind.
 */
package com.tornetor.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.util.DrawingUtils;
import com.tornetor.util.Format;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the user's account information.
 */
public class ProfileActivity extends BaseLoggedInActivity {

    public static final String TAG = "ProfileActivity";

    /**
     * Null until a download succeeds, and used as the flag that stops further downloads.
     */
    private Drawable mAvatarImage;
    private TextView mName, mNumber, mModifyPlanName;
    private ImageView mAvatar;
    private View mTopBackButton, mUpgrade, mModify;
    private ViewGroup mList;

    public static void start(Context context) {
        Intent starter = new Intent(context, ProfileActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_profile);

        mTopBackButton = findViewById(R.id.top_back_button);
        mName = (TextView) findViewById(R.id.name);
        mNumber = (TextView) findViewById(R.id.number);
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mList = (ViewGroup) findViewById(R.id.profile_list);
        mUpgrade = findViewById(R.id.upgrade);
        mModify = findViewById(R.id.modify);
        mModifyPlanName = (TextView) findViewById(R.id.modify_plan_name);

        mTopBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBack();
            }
        });

        mUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeActivity.start(ProfileActivity.this);
            }
        });

        mModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeActivity.start(ProfileActivity.this);
            }
        });

        mNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("phone number", mNumber.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ProfileActivity.this, "Number Copied", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Runs the three refreshes one after another off the main thread so onCreate does not
        // block. Nothing here touches the views; redraws come from the UPDATE receivers registered
        // in onResume.
        new Thread(new Runnable() {
            @Override
            public void run() {
                userProfile.refresh();
                userSettings.refresh();
                enterpriseSubscription.refresh();
            }
        }, "ProfileActivity.refresh").start();

    }

    @Override
    protected void onResume() {
        super.onResume();

        on("UserSettings.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject object) {
                if (userSettings != null) {
                    // Starts a download only while no image is held. A failed download leaves it
                    // null, so the next settings update tries again.
                    if (mAvatarImage == null) {
                        GetImageTask task = new GetImageTask();
                        task.execute(userSettings.getImage());
                    }
                }
                bindData();
            }
        });

        on("UserProfile.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject object) {
                bindData();
            }
        });

        on("EnterpriseSubscription.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject object) {
                bindData();
            }
        });

        // Binds right away so the screen shows whatever the models hold before any update arrives.
        bindData();

    }

    @Override
    protected void onPause() {
        off("UserProfile.UPDATE");
        off("UserSettings.UPDATE");
        off("EnterpriseSubscription.UPDATE");
        super.onPause();
    }

    /**
     * Rebuilds the whole list on each call. removeAllViews comes first so repeated updates never
     * stack duplicate rows, then the four usage rows, the renewal line and the disclaimer are
     * added in that order. Upgrade is always hidden and Modify always shown here.
     */
    public void bindData() {
        mName.setText(userSettings.getName());
        mNumber.setText(Format.phoneNumber(userProfile.getTorneTorNumber()));
        if (mAvatarImage != null) {
            mAvatar.setImageDrawable(mAvatarImage);
        }
        mModifyPlanName.setText(userSettings.getPlanName() + " Plan");
        mUpgrade.setVisibility(View.GONE);
        mModify.setVisibility(View.VISIBLE);
        mList.removeAllViews();

        // Map of our internal label to the human readable label.
        // We iterate over these so the fields are displayed in the right order.
        LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();
        dict.put("messages", "Messages");
        dict.put("voice_minutes", "Voice Minutes");
        dict.put("groups", "Groups");
        dict.put("maxpergroup", "Max Group Size");
        Map<String, Integer> usage, usageLimits;
        usage = userSettings.getUsage();
        usageLimits = userSettings.getUsageLimits();

        for (String key: dict.keySet()) {
            Row row = new Row();
            Integer val = usage.get(key);
            // Keys missing from either map become 0; with no "groups" entry in usage, the row
            // reads "0 of N".
            row.count = val == null ? 0 : val;
            val = usageLimits.get(key);
            row.total = val == null ? 0 : val;
            row.name = dict.get(key);
            row.field = key;
            addRowView(row);
        }

        addRenewView();

        addDisclaimerView();

    }

    /**
     * Inflates one usage row showing "count of total", where a total of -1 prints as "Unlimited*".
     */
    public void addRowView(Row row) {
        View view = getLayoutInflater().inflate(R.layout.activity_profile_row, mList, false);

        TextView name = (TextView) view.findViewById(R.id.title);
        name.setText(row.name);
        TextView count = (TextView) view.findViewById(R.id.count);
        count.setText(row.count + " of " + (row.total == -1 ? "Unlimited*" : row.total));
        ImageView bar = (ImageView) view.findViewById(R.id.percent_complete);
        // Fill ratio of the bar; 30 of 100 gives 0.3. A total of 0 or -1 gives 0, which also
        // avoids dividing by zero.
        float ratio = row.total > 0 ? ((float) row.count) / ((float) row.total) : 0;
        // Width 0 makes the weight, not the content, decide the bar's size in the row.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
        barParams.weight = ratio;
        bar.setLayoutParams(barParams);

        mList.addView(view);
    }

    /**
     * Appends the tappable note that opens the unlimited-plan fair use message.
     */
    public void addDisclaimerView() {
        TextView text = (TextView) getLayoutInflater().inflate(R.layout.activity_profile_disclaimer, mList, false);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.plan_unlimited),
                            getString(R.string.plan_fair_use));
            }
        });
        mList.addView(text);
    }

    public void addRenewView() {
        String pluralize;
        TextView text = (TextView) getLayoutInflater().inflate(R.layout.activity_profile_renew, mList, false);
        // Plan ids 100 and 110 count down to the subscription's trial end date; every other plan
        // counts down to the next billing date.
        if (userSettings.getPlanId() == 100 || userSettings.getPlanId() == 110) {
            long dateMillis = enterpriseSubscription.getTrialEndDate() - new Date().getTime();
            // Integer division keeps whole days only. With 1.5 days left (129,600,000 ms) it gives
            // 1 and prints "in 1 day", and anything under 24 hours gives 0 and prints "today".
            int nDays = (int) (dateMillis/86400000);
            if (nDays == 0) {
                text.setText("Trial ends today");
            }
            else {
                pluralize = nDays > 1 ? "s" : "";
                text.setText("Trial ends in " + nDays + " day" + pluralize);
            }
        }
        else {
            long dateMillis = userSettings.getNextBillingDate().getTime() - new Date().getTime();
            int nDays = (int) (dateMillis/86400000);
            if (nDays == 0) {
                text.setText("Renews today");
            }
            else {
                pluralize = nDays > 1 ? "s" : "";
                text.setText("Renews in " + nDays + " day" + pluralize);
            }
        }
        mList.addView(text);
    }

    /**
     * Downloads the avatar from the URL passed to execute, off the main thread, and yields null on
     * IOException. onPostExecute runs on the main thread, stores the result and rebinds.
     */
    public class GetImageTask extends AsyncTask<String, Void, Drawable> {

        @Override
        protected Drawable doInBackground(String... params) {
            try {
                return DrawingUtils.getDrawableFromUrl(params[0], ProfileActivity.this);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable image) {
            mAvatarImage = image;
            bindData();
        }

    }

    /**
     * Data for one usage row: amount used, amount allowed (-1 for unlimited), display label and
     * the usage key.
     */
    public class Row {
        public int count, total;
        public String name, field;
    }

}
