/*
 * Retrofit endpoint that returns the current Settings.HOST each time it is asked, so it follows
 * later changes to that field.
 */
package com.tornetor.net;

import com.tornetor.Settings;

import retrofit.Endpoint;

public class DynamicEndpoint implements Endpoint {
    private static final String TAG = "DynamicEndpoint";
    private static final String NAME = "Settings.HOST";

    @Override
    public String getUrl() {
        return Settings.HOST;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
