/*
 * Callback contract that receives an activity type with its JSON payload.
 */
package com.tornetor.net;

import org.json.JSONObject;

public interface ActivityHandler {
    void handleActivity(String type,JSONObject payload);
}
