/*
 * Base node of the call-flow tree. The constructor reads the type from "module" and recursively
 * builds each child from "children" through CallFlowFactory.fromJSON, so parsing one root parses
 * the whole tree. toJSON writes back only "children" and "module", rebuilding the children
 * recursively.
 */
package com.tornetor.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallFlowModule {

  String type;
  HashMap<String, CallFlowModule> children;

  public CallFlowModule(JSONObject json) throws JSONException {
    type = json.getString("module");
    children = new HashMap<>();

    // A missing "children" key throws JSONException, so every module JSON must contain one.
    JSONObject childrenJSON = json.getJSONObject("children");
    Iterator<String> handlers = childrenJSON.keys();
    while(handlers.hasNext()) {
      String dtmf = handlers.next();
      // Child values that are not objects are skipped. They are therefore absent from toJSON's
      // output.
      if (childrenJSON.get(dtmf) instanceof JSONObject) {
        JSONObject childJson = childrenJSON.getJSONObject(dtmf);
        children.put(dtmf, CallFlowFactory.fromJSON(childJson));
      }
    }
  }

  public JSONObject toJSON() throws JSONException {
    JSONObject moduleJson = new JSONObject();

    JSONObject childrenJsons = new JSONObject();
    // Children come back in HashMap order, not the original key order.
    for (Map.Entry<String, CallFlowModule> child : children.entrySet()) {
      childrenJsons.put(child.getKey(), child.getValue().toJSON());
    }
    moduleJson.put("children", childrenJsons);
    moduleJson.put("module", type);
    return moduleJson;
  }
}
