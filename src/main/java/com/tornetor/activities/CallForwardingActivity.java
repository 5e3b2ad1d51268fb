/*
 * Shows the user's call-forwarding numbers from the shared SipDevices list as rows with checkboxes
 * and lets the user enable or disable each one. onResume runs two loaders: one refreshes the
 * device list and one refreshes the CallFlow. It also subscribes to update events that rebuild the
 * list through bindData, and onPause drops those subscriptions. A row tap flips the checkbox at
 * once, then on a background thread toggles the device's enabled flag and reloads the list. A row
 * is checked only if its device is enabled and the call flow is not sending all calls to
 * voicemail.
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

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.CallFlow;
import com.tornetor.models.SipDevices;
import com.tornetor.util.Format;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallForwardingActivity extends BaseLoggedInActivity {

    
    /**
     * Binds each forwarding device to a row that shows its formatted number and a checkbox.
     */
    public class SipDeviceAdapter extends ArrayAdapter<SipDevices.SipDevice> {

        private ArrayList<SipDevices.SipDevice> entries;
        private Activity activity;

        public SipDeviceAdapter(Activity a, int textViewResourceId, ArrayList<SipDevices.SipDevice> entries) {
            super(a, textViewResourceId, entries);
            this.entries = entries;
            this.activity = a;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Recycled rows are reused and only new ones are inflated. Text and checkbox are set
            // on every call, so a reused row never keeps stale values.
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_call_forwarding_row, null);
                
            }
            
            TextView number = (TextView) v.findViewById(R.id.number);
            CheckBox selectedCheckbox = (CheckBox) v.findViewById(R.id.selected);
            
            final SipDevices.SipDevice device = entries.get(position);
            number.setText(Format.phoneNumber(device.getName()));
            // Example: an enabled device shows unchecked while the call flow sends all calls to
            // voicemail. While mCallFlow is null, the enabled flag alone decides.
            selectedCheckbox.setChecked(device.isEnabled() && (mCallFlow == null || !mCallFlow.isSendingAllCallsToVoicemail()));
            
            return v;
        }
    }
    
    public static final String TAG = "CallForwardingActivity";
    
    public static void start(Context context) {
        context.startActivity(new Intent(context, CallForwardingActivity.class));
    }

    private SipDevices mDeviceList;
    private ArrayList<SipDevices.SipDevice> mCellList;
    private SipDeviceAdapter mAdapter;
    private View mNewNumber;
    private View mTopBackButton;
    private ListView mListView;
    private CallFlow mCallFlow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding);
        mDeviceList = SipDevices.getInstance();
        try {
            // If CallFlow cannot be built, an error is shown but the screen stays open with
            // mCallFlow null. The second loader in onResume tries again.
            mCallFlow = CallFlow.getInstance(userSettings);
        } catch( CallFlow.CallFlowException e ) {
            logger.logW(TAG, e.toString());
            showError(getString(R.string.generic_error), getString(R.string.call_flow_invalid), userSettings);
        }
        mNewNumber = findViewById(R.id.add_button);
        mTopBackButton = findViewById(R.id.top_back_button);
        mListView = (ListView) findViewById(R.id.devices_list);
        
        mTopBackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickBack();
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
               // The index refers to mCellList, which bindData replaces on each update, so it
               // matches the adapter currently set on the list.
               final SipDevices.SipDevice device = mCellList.get(position);
               CheckBox selectedCheckbox = (CheckBox) view.findViewById(R.id.selected); 
               // The checkbox flips immediately, before the background update finishes. The next
               // bindData redraws it from the device state.
               selectedCheckbox.toggle();
               new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The enabled flag is read and flipped on this thread, and then the whole
						// list is reloaded.
						device.setEnabled(!device.isEnabled());
				        mDeviceList.refresh(userSettings.getKazooAccountId(), userSettings.getKazooUserId());
					}
				}, "CallForwardingActivity.mListView.onItemClick()").start();
           }
        });
    
        mNewNumber.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AddNumberActivity.start(CallForwardingActivity.this);
            }
        });
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both subscriptions added in onResume, so bindData is not called while the
        // activity is paused.
        Events.off(this, "SipDevices.UPDATE");
        Events.off(this, ".UPDATE");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (!mDeviceList.isLoaded) {
            // The loading dialog appears only on the first load. Later resumes refresh without it.
            showLoading(getString(R.string.call_forwarding_loading));
        }

        // Both loaders dismiss the shared mDialog when they complete, so the first one to finish
        // closes the loading dialog.
        runLoader(new JsonLoader(){
            @Override
            public JSONObject run(Context context) {
                return mDeviceList.refresh(userSettings.getKazooAccountId(), userSettings.getKazooUserId());
            }
            
            @Override
            public void onComplete(Context context, JSONObject data) {
                if (mDialog!=null) mDialog.dismiss();
            }
        });
        
        runLoader(new JsonLoader(){
            @Override
            public JSONObject run(Context context) {
                JSONObject data;
                try {
                    // Building the call flow is retried lazily here if it failed in onCreate.
                    if (mCallFlow == null) {
                        mCallFlow = CallFlow.getInstance(userSettings);
                    }
                    data = mCallFlow.refresh();
                } catch (CallFlow.CallFlowException e) {
                    logger.logD(TAG, e.toString());
                    // The error dialog is posted to the UI thread with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            showError(getString(R.string.generic_error), getString(R.string.call_flow_invalid), userSettings);
                        }
                    });
                    
                    // An empty JSONObject is returned on failure, so onComplete still runs and
                    // dismisses the dialog.
                    data = new JSONObject();
                }
                
                return data;
            }
            
            @Override
            public void onComplete(Context context, JSONObject data) {
                if (mDialog!=null) mDialog.dismiss();
            }
        });
        

        // Each device-list update rebuilds the adapter from the latest forwarding numbers.
        Events.on(this, "SipDevices.UPDATE", new com.tornetor.Events.Receiver() {
            @Override
            public void onReceive(JSONObject e) {
                bindData();
            }    
        });
        // The ".UPDATE" event triggers the same rebuild, so the checkboxes reflect call-flow
        // changes as well.
        Events.on(this, ".UPDATE", new com.tornetor.Events.Receiver() {
            @Override
            public void onReceive(JSONObject e) {
                bindData();
            }    
        });
    }
    
    private void bindData() {
        // A new adapter is created on every update, not reused, and mCellList is swapped along
        // with it.
        mCellList = mDeviceList.getForwardingNumbers();
        mAdapter = new SipDeviceAdapter(this, R.layout.activity_call_forwarding_row, mCellList);
        mListView.setAdapter(mAdapter);
    }
}
