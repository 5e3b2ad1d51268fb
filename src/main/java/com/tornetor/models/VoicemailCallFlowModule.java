package com.tornetor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the call to the voicemail box named by data.id.
 */
public class VoicemailCallFlowModule extends CallFlowModule {
    public String id;

    /**
     * Throws JSONException when "data" or its "id" is missing. toJSON writes the same shape back.
     */
    public VoicemailCallFlowModule(JSONObject json) throws JSONException {
        super(json);

        this.id = json.getJSONObject("data").getString("id");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", this.id);

        return super.toJSON().put("data", data);
    }
}
