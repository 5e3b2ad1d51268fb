/*
 * Lists the user's confirmed phone numbers and lets one be chosen as the SMS forwarding target.
 * onResume shows a loading dialog and fetches the numbers from the API. The fetched array is kept
 * in mPhoneNumberData, and bindData filters it into mNumbers, marks the current target and
 * rebuilds the adapter. A tap writes the new target id to userSettings. The change comes back
 * through the UserSettings.UPDATE receiver, which rebinds the list.
 */
package com.tornetor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class SmsForwardingActivity extends BaseLoggedInActivity {

    public static final String TAG = "SmsForwardingActivity";
    private ListView mList;
    private View mTopBackButton, mNewNumber, mHeader;
    /**
     * The confirmed numbers now shown, index-aligned with the adapter and rebuilt by each
     * bindData.
     */
    private ArrayList<JSONObject> mNumbers;
    /**
     * Number objects from the response's "objects" array. It starts empty, so a bind before the
     * first fetch shows an empty list.
     */
    private JSONArray mPhoneNumberData;
    /**
     * Id of the number currently forwarded to, read from userSettings in bindData and compared
     * with each number's id.
     */
    private String mForwardingId;
    private NumberAdapter mAdapter;

    public static void start(Context context) {
        Intent starter = new Intent(context, SmsForwardingActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_forwarding);

        mNewNumber = findViewById(R.id.add_button);
        mPhoneNumberData = new JSONArray();

        mTopBackButton = findViewById(R.id.top_back_button);
        mTopBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBack();
            }
        });

        mList = (ListView) findViewById(R.id.devices_list);
        LayoutInflater inflater = getLayoutInflater();
        mHeader = inflater.inflate(R.layout.activity_sms_forwarding_header, (ViewGroup) findViewById(R.id.header_root));
        // The header is added as a non-selectable first row, which shifts list positions by one.
        mList.addHeaderView(mHeader, null, false);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String forwardingNumberId = "";
                try {
                    // Position i counts the header as 0, so i - 1 indexes mNumbers. If the id
                    // can't be read it stays empty, and forwarding is then set to "" in either
                    // branch.
                    forwardingNumberId = mNumbers.get(i - 1).getString("id");
                } catch (JSONException ignored) {
                }
                // Tapping the number already forwarded to clears forwarding, and tapping another
                // switches to it.
                if (forwardingNumberId.equals(mForwardingId)) {
                    // Turn off forwarding
                    userSettings.setSmsForwarding("");
                } else {
                    userSettings.setSmsForwarding(forwardingNumberId);
                }

            }
        });

        mNewNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddNumberActivity.start(SmsForwardingActivity.this);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        on("UserSettings.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject object) {
                bindData();
            }
        });

        // bindData dismisses mDialog once it runs after the fetch.
        showLoading(getString(R.string.settings_message_forwarding_loading));

        torneTorApiService.getForwardingNumbers(new BaseCallback(this, userSettings) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                try {
                    // The Gson response is converted to org.json. If "objects" can't be read, the
                    // previous data is kept and bindData still runs.
                    mPhoneNumberData = AndroidUtils.gsonToJson(jsonObject).getJSONArray("objects");
                } catch (JSONException ignored) {
                }
                bindData();
            }
        });
    }

    @Override
    protected void onPause() {
        off("UserSettings.UPDATE");
        super.onPause();
    }

    public void refresh() {
        bindData();
    }

    /**
     * Rebuilds the list from mPhoneNumberData and the current forwarding id, then dismisses any
     * open mDialog.
     */
    private void bindData() {
        mNumbers = new ArrayList<JSONObject>();
        mForwardingId = userSettings.getSmsForwarding();
        try {
            for (int i = 0; i < mPhoneNumberData.length(); i++) {
                JSONObject pn = mPhoneNumberData.getJSONObject(i);
                // Only numbers whose status is "confirmed" are listed.
                if (pn.getString("status").equals("confirmed")) {
                    // Adds a boolean "selected" flag to each kept number. This also writes into
                    // the objects held in mPhoneNumberData, so the flag is recomputed on every
                    // bind.
                    pn.put("selected", pn.get("id").equals(mForwardingId));
                    mNumbers.add(pn);
                }
            }
            // A new adapter is set on every bind rather than updating the old one.
            mAdapter = new NumberAdapter(this, R.layout.activity_sms_forwarding_row, mNumbers);
            mList.setAdapter(mAdapter);
        } catch (JSONException ignored) {
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Renders each number object as a formatted number with a checkbox showing its "selected"
     * flag.
     */
    public class NumberAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> entries;
        private Activity activity;

        public NumberAdapter(Activity a, int textViewResourceId, ArrayList<JSONObject> nums) {
            super(a, textViewResourceId, nums);
            entries = nums;
            activity = a;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView passes one and inflates a new row only
            // when it does not.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_sms_forwarding_row, null);
            }
            TextView numberText = (TextView) v.findViewById(R.id.number);
            CheckBox ch = (CheckBox) v.findViewById(R.id.selected);
            try {
                numberText.setText(Format.phoneNumber(entries.get(position).getString("number")));
                // "selected" is stored as a boolean. optString turns it into "true" or "false" and
                // defaults to "false" when it is absent.
                ch.setChecked(Boolean.parseBoolean(entries.get(position).optString("selected", "false")));
            } catch (JSONException ignored) {
            }
            return v;
        }
    }
}
