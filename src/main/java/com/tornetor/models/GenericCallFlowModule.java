/*
 * A call-flow module with no special fields of its own; it keeps the raw "data" object and writes
 * it back when serialised.
 */
package com.tornetor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericCallFlowModule extends CallFlowModule {
    JSONObject data;

    public GenericCallFlowModule(JSONObject json) throws JSONException {
        super(json);
        // optJSONObject gives null when "data" is missing or is not an object, and toJSON then
        // writes that null back.
        data = json.optJSONObject("data");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("data", data);
        return json;
    }

}
