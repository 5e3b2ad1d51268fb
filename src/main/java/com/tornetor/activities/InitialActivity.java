/*
 * Starts MainService, then sends the user to the logged-in or logged-out flow. If the permanent
 * prefs mark the device as employee-owned and the user is logged out, a list of environments is
 * shown first. The user picks one and then taps login. Otherwise routing happens at once in
 * onCreate.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.services.MainService;
import com.tornetor.ui.NavActivity;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.EnvironmentManager;
import com.tornetor.util.EnvironmentSettings;

public class InitialActivity extends BaseActivity {
	private static final String TAG = "InitialActivity";
    public static final int PERMISSIONS_FOR_READ_CONTACTS = 210;

    private View mLogin;

	/**
	 * Lists every environment from EnvironmentManager and checks the row whose text matches the
	 * last chosen environment, compared by toString.
	 */
	public class EnvironmentAdapter extends ArrayAdapter<EnvironmentSettings> {
		Context mContext;

		public EnvironmentAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;

			addAll(EnvironmentManager.getAll());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView ctv = (CheckedTextView)super.getView(position, convertView, parent);
			// The last environment is looked up again on every row draw, so the check mark follows
			// a new pick once the list is redrawn.
			ctv.setChecked(EnvironmentManager.getLastEnvironment(mContext).toString()
					.equals(EnvironmentManager.getAll().get(position).toString()));

			return ctv;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial);

		// The service is started before routing, on both paths.
		startService(new Intent(this, MainService.class));
		if (AndroidUtils.getBoolFromPermanentPrefs(this, "EnvironmentManager",
				"employee_owned_device") && userSession.getState() == UserSession.State.LOGGED_OUT) {

			final ListView environmentList = (ListView) findViewById(R.id.environment_picker);
			final EnvironmentAdapter adapter = new EnvironmentAdapter(this, android.R.layout.simple_list_item_single_choice);
			environmentList.setAdapter(adapter);
			environmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index,
						long id) {
					// The tapped index selects the environment, and notifyDataSetChanged redraws
					// the rows so the check mark moves to it.
					application.setEnvironment(EnvironmentManager.getEnvironment(InitialActivity.this, index));
					adapter.notifyDataSetChanged();
				}
			});

			mLogin = findViewById(R.id.login_button);
			mLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToActivity();
				}
			});
		} else {
			goToActivity();
		}
	}

	/**
	 * Picks the next screen from the session state; any other state leaves activityClass null and
	 * the user stays here. The new-task and clear-task flags empty the back stack, and finish
	 * removes this screen, so Back does not return to it.
	 */
	public void goToActivity() {
		Class activityClass = null;
		switch (userSession.getState()) {
		case LOGGED_IN:
			logger.log("InitialActivity.checkSession()");
			activityClass = NavActivity.class;
			break;
		case LOGGED_OUT:
			activityClass = LoggedOutFlowActivity.class;
			break;
		}

		if (activityClass != null && activityClass != this.getClass()) {
			Intent switchActivityIntent = new Intent(this, activityClass);
			switchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(switchActivityIntent);

			finish();
		}
	}
}
