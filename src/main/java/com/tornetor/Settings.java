/*
 * Holds app-wide configuration in static fields. Constant keys and IDs are fixed, while DEBUG,
 * hosts, the Stripe key and the license are set by init() from the build flag and environment
 * settings. Fields set by init() are null, or false for DEBUG, until it runs.
 */
package com.tornetor;

import com.tornetor.util.EnvironmentSettings;

public final class Settings {

    public static boolean DEBUG;

    public static String VERSION;
    public static String HOST;
    public static String AVATAR_HOST;
    public static String KAZOO_HOST;

    public static final String LOGGLY_TOKEN = "LOGGLY_TOKEN_PLACEHOLDER";
    public static final String TEST_STRIPE_KEY = "TEST_STRIPE_KEY_PLACEHOLDER";
    public static final String PROD_STRIPE_KEY = "PROD_STRIPE_KEY_PLACEHOLDER";
    public static final String DEV_COUNTERPATH_LICENSE = "";
    public static final String PROD_COUNTERPATH_LICENSE = "";

    public static final String TORNETOR_ENTERPRISE_ID = "3";
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

    public static String STRIPE_KEY;
    public static String COUNTERPATH_LICENSE;

    public static void init(boolean debug, EnvironmentSettings environmentSettings){
        DEBUG = debug;
        HOST = environmentSettings.hostApiUrl;
        AVATAR_HOST = environmentSettings.avatarHost;
        KAZOO_HOST = environmentSettings.kazooHostApiUrl;
        // Production environments get the production Stripe key; all others get the test key.
        STRIPE_KEY = environmentSettings.isProduction ? PROD_STRIPE_KEY : TEST_STRIPE_KEY;
        // Debug builds always get the dev license, even in production; the production license
        // applies only to a release build in a production environment.
        COUNTERPATH_LICENSE = Settings.DEBUG ? DEV_COUNTERPATH_LICENSE : environmentSettings.isProduction ? PROD_COUNTERPATH_LICENSE : DEV_COUNTERPATH_LICENSE;
    }
}
