/*
 * Keeps one process-wide list of the user's call-receiving devices, persisted as JSON in user
 * preferences. getInstance creates that instance, which loads the stored JSON. refresh fetches the
 * forwarding numbers plus this app's own device from the API, merges them, saves the result and
 * fires UPDATE. The query methods read the parsed SipDevice list. enableTorneTor switches
 * softphone devices on the server and then refreshes, which needs the account and user ids that
 * load or refresh stored.
 */
package com.tornetor.models;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.net.KazooApi;
import com.tornetor.telephony.TelephonyUtils;
import com.tornetor.util.AndroidUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipDevices {

	public static final String TAG = "SipDevices";
	public static final String UPDATE = "SipDevices.UPDATE";
	public boolean isLoaded = false;

	public static SipDevices mInstance;
	/**
	 * Holds the last accepted server response, with the app's device appended to data and
	 * accountId and kazooUserId added. This is what save persists and load restores.
	 */
	private JSONObject mJson;

	/**
	 * generateDeviceList rebuilds this from mJson's data array, replacing the list each time
	 * rather than clearing it.
	 */
	private ArrayList<SipDevice> devices = new ArrayList<SipDevice>();

	// Instance vars to make the singleton refresh easily
	protected String mAccountId;
	protected String mKazooUserId;

	private SipDevices() {
		isLoaded = load();
	}

	public static SipDevices getInstance() {
		if(mInstance == null) {
			mInstance = new SipDevices();
		}

		return mInstance;
	}

	/**
	 * Missing or unparsable stored JSON becomes an empty object and returns false without firing
	 * UPDATE. The stored accountId and kazooUserId restore the ids that enableTorneTor later
	 * refreshes with.
	 */
	public boolean load() {

		try {
			mJson = new JSONObject(AndroidUtils.getFromUserPrefs(Application.getContext(), 
					TAG, "json"));
		} catch (JSONException e) {
			mJson = new JSONObject();
		}

		if (mJson.length() > 0) {

			generateDeviceList();
			mAccountId = mJson.optString("accountId","");
			mKazooUserId = mJson.optString("kazooUserId","");
			
			Events.trigger(UPDATE, mJson);
			return true;
		} 

		return false;
	}

	/**
	 * A missing data array is logged and gives an empty device list.
	 */
	private void generateDeviceList() {
		devices = new ArrayList<SipDevices.SipDevice>();
		
		JSONArray array;
		try {
			array = mJson.getJSONArray("data");
		} catch (JSONException e) {
			Logger.getInstance().logI("No device array", e.toString());
			array = new JSONArray();
		}
		for(int i = 0; i < array.length(); i++) {
			devices.add(new SipDevice(array.optJSONObject(i)));
		}
	}

	public void save() {
		AndroidUtils.saveToUserPrefs(Application.getContext(), 
				TAG, "json", mJson.toString());
	}

	/**
	 * State is replaced, saved and announced only when neither response has an "error" key;
	 * otherwise nothing changes and the previous mJson is returned. The app's own device is looked
	 * up by a username built from the session user id.
	 */
	public JSONObject refresh (String accountId, String kazooUserId) {
		
		// TODO check that these are valid
		
		JSONObject result = KazooApi.fetchForwardingNumbers(accountId, kazooUserId).getResult();

		// Fetch this app's own SIP device so it can be added to the forwarding numbers

		JSONObject sipLine = KazooApi.fetchDeviceByName(accountId, 
				kazooUserId, 
				TelephonyUtils.getUsername(  ((Application)Application.getContext()).getSession().getUserId()  , 
						Application.getContext())).getResult();
		if (!(result.has("error") || sipLine.has("error"))) {

			mJson = result;
			// Merge the sip line into the json data

			try {
				JSONArray array = result.getJSONArray("data");
				// Takes only the first device the name lookup returns. If either data array is
				// missing, the exception is logged and mJson keeps the forwarding numbers without
				// the app's device.
				array.put(sipLine.getJSONArray("data").getJSONObject(0));
				mJson.put("data", array);
			} catch (JSONException e) {
				Logger.getInstance().logI(TAG,e.toString());
			}

			mAccountId = accountId;
			mKazooUserId= kazooUserId;

			try {
				mJson.put("accountId", mAccountId);
				mJson.put("kazooUserId", mKazooUserId);
			} catch (JSONException e) {
				Logger.getInstance().logI(TAG,e.toString());
			}

			generateDeviceList();
			isLoaded = true;
			save();
			Events.trigger(UPDATE, mJson);
		}

		return mJson;
	}

	/**
	 * Each of these three checks scans devices and returns false on an empty list. A device whose
	 * type is not "softphone" counts as a forwarding number.
	 */
	public boolean isForwarding() {
		for (SipDevice device : devices) {

			if (!device.isSoftDevice() && device.isEnabled()) {
				return true;
			}
		}

		return false;
	}


	public boolean isSendingCallsToApp() {

		for (SipDevice device : devices) {
			if (device.isSoftDevice()  && device.isEnabled() ) {
				return true;
			}
		}

		return false;
	}

	public boolean isRingingSomewhere() {

		for (SipDevice device : devices) {
			if (device.isEnabled()) {
				return true;
			}
		}

		return false;
	}

	public ArrayList<SipDevice> getForwardingNumbers() {
		ArrayList<SipDevice> sipDevices = new ArrayList<SipDevices.SipDevice>();

		for (SipDevice device : devices) {
			if (!device.isSoftDevice()) {
				sipDevices.add(device);
			}
		}
		return sipDevices;
	}

	/**
	 * Only softphones whose state differs are sent to the server. A failed setEnabled leaves that
	 * device unchanged and is not reported. The final refresh reloads the list with the stored
	 * ids, which are null if neither load nor refresh has set them.
	 */
	public synchronized void enableTorneTor(boolean enable) {
		// Check/ uncheck all softphones

		for (SipDevice device : devices) {
			if (device.isSoftDevice()) {
				if (device.isEnabled() != enable) {
					device.setEnabled(enable);
				}

			} 
		}

		refresh(mAccountId, mKazooUserId);

	}

	/**
	 * Inner class, so setEnabled uses the enclosing instance's mAccountId.
	 */
	public  class SipDevice {

		private boolean isEnabled;
		private String id;
		private String type;
		private String name;

		/**
		 * Fields are read in order, so a missing key leaves that field and the later ones at their
		 * defaults. For example, without device_type, type and name stay null and isSoftDevice
		 * returns false.
		 */
		SipDevice(JSONObject obj) {

			try {
				id = obj.getString("id");
				isEnabled = obj.getBoolean("enabled");
				type = obj.getString("device_type");
				name = obj.getString("name");

			} catch (JSONException e) {

				Logger.getInstance().logI("Inavalid sip device", e.toString());
			}

		}

		public boolean isSoftDevice() {
			// Sanity check that this is the app

			return "softphone".equals(type);
		}

		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public boolean isEnabled() {
			return isEnabled;
		}
		
		/**
		 * Fetches the device, strips revision, request_id and status from the response, sets
		 * data.enabled and data.call_forward.enabled, and writes it back. Returns false and keeps
		 * the local flag when either request returns an error.
		 */
		public boolean setEnabled(boolean enabling) {


			// Enable or disable forwarding
			// TODO realtime update of sip service when enabling calls for app

			JSONObject response = KazooApi.getDevice(mAccountId, id).getResult();

			if (response.has("error")) return false;

			response.remove("revision");
			response.remove("request_id");
			response.remove("status");

			try {
				JSONObject data = response.getJSONObject("data");

				data.put("enabled", enabling);
				// data is the object held inside response, so if call_forward is absent the
				// exception is logged and the request still goes out with only data.enabled
				// changed.
				JSONObject forward = data.getJSONObject("call_forward");
				forward.put("enabled", enabling);
				data.put("call_forward", forward);

				response.put("data", data);

			} catch (JSONException e) {
				Logger.getInstance().logI(TAG,e.toString());
			}
			response = KazooApi.setDevice(mAccountId, id, response).getResult();


			if (!response.has("error")) {
				isEnabled = enabling;
			} else {
				return false;
			}

			return true;
		}
	}
}
