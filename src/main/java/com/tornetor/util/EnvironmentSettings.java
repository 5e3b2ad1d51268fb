/*
 * A plain holder for one environment's endpoints: the main API base URL, a second API base URL,
 * the avatar media host, a display name and a production flag, all public and mutable. toString
 * returns the display name, so converting it to a string shows that name.
 */
package com.tornetor.util;

public class EnvironmentSettings {
    public final String TAG = "EnvironmentSettings";

    public String hostApiUrl;
    public String kazooHostApiUrl;
    public String avatarHost;
    public String displayName;
    public boolean isProduction;

    public EnvironmentSettings(String hostApi,
                               String kazooHostApi,
                               String avatarHost,
                               String displayName,
                               boolean isProduction) {
        this.hostApiUrl = hostApi;
        this.kazooHostApiUrl = kazooHostApi;
        this.avatarHost = avatarHost;
        this.displayName = displayName;
        this.isProduction = isProduction;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
