/*
 * Reads a call-flow envelope: four metadata strings default to empty, while data and its nested
 * flow are required, and the flow is built through CallFlowFactory.
 */
package com.tornetor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CallFlowRoot {

	String authToken;
	
	String requestId;
	
	String revision;
	
	String status;
	
	JSONObject data;
	
	CallFlowModule flow;

	public CallFlowRoot(JSONObject json) throws JSONException {
		this.authToken = json.optString("auth_token", "");
		this.requestId = json.optString("request_id", "");
		this.revision = json.optString("revision", "");
		this.status = json.optString("status", "");
		
		this.data = json.getJSONObject("data");
		this.flow = CallFlowFactory.fromJSON(this.data.getJSONObject("flow"));
	}
	
	public JSONObject toJSON() throws JSONException {
		// Mutates the held data object, and the output omits the metadata strings.
		this.data.put("flow", this.flow.toJSON());
		
		return new JSONObject().put("data", this.data);
	}
}
