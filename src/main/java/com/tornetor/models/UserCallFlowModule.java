/*
 * A call flow module whose "data" object holds an id, a timeout and a can_call_self flag. The
 * constructor requires all three fields, and toJSON writes them back.
 */
package com.tornetor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCallFlowModule extends CallFlowModule {

	static final public String TAG = "UserCallFlowModule";
	private String id;
	private int timeout;
	private boolean canCallSelf;

	public UserCallFlowModule(JSONObject callFlowJson) throws JSONException {
		super(callFlowJson);
		JSONObject data = callFlowJson.getJSONObject("data");
		canCallSelf = data.getBoolean("can_call_self");
		timeout = data.getInt("timeout");
		id = data.getString("id");
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject retJson = new JSONObject();

		retJson.put("can_call_self", canCallSelf);
		retJson.put("timeout", timeout);
		retJson.put("id", id);

		// The base JSON's "data" entry, if any, is replaced.
		return super.toJSON().put("data", retJson);
	}
}
