/*
 * Keeps a fixed list of server environments and remembers which one was chosen last. The int
 * constants are positions in the list that getAll rebuilds on each call. getEnvironment saves the
 * index under "lastUsed" in the preference file named by TAG before looking it up.
 * getLastEnvironment reads that index back and passes it through getEnvironment again.
 */
package com.tornetor.util;

import android.content.Context;

import java.util.ArrayList;

public class EnvironmentManager {
    public static final String TAG = "EnvironmentManager";

    //Individual Apis
    public static final int PROD = 0;
    public static final int S1 = 1;
    public static final int S4 = 2;
    public static final int LUIS = 3;
    public static final int LUCAS = 4;
    public static final int BROCK = 5;
    public static final int RYAN = 6;
    public static final int BEN = 7;
    public static final int MAX = 8;
    public static final int BLAKE = 9;
    public static final int HARRY = 10;


    //Preference Constant
    public static final String EMPLOYEE_OWNED_DEVICE = "employee_owned_device";

    /**
     * Each entry is added at the index of its constant, in ascending order from 0, so list
     * position and constant match. Inserting out of order or skipping a number would throw,
     * because add(index, ...) needs an index no greater than the current size.
     */
    public static ArrayList<EnvironmentSettings> getAll() {
        ArrayList<EnvironmentSettings> settings = new ArrayList<>();
        // The production entry is the only one with isProduction set.
        settings.add(PROD, new EnvironmentSettings("https://app.messaging.example","https://portal.messaging.example:8443", "https://prod-user-files.storage.example/media/", "Production", true));
        settings.add(S1, new EnvironmentSettings("https://app-s1.messaging.example", "https://pbx.test.messaging.example:8443", "https://s01-user-files.storage.example/media/", "S1", false));
        settings.add(S4, new EnvironmentSettings("https://www-s4.messaging.example", "http://apps.s4.internal.example:8000", "https://s04-user-files.storage.example/media/", "S4", false));
        settings.add(LUIS, new EnvironmentSettings("https://forwarder.messaging.example:8010", "https://forwarder.messaging.example:8017", "https://s04-user-files.storage.example/media/", "Dana Dev", false));
        settings.add(LUCAS, new EnvironmentSettings("https://forwarder.messaging.example:8050", "https://forwarder.messaging.example:8057", "https://s04-user-files.storage.example/media/", "Evan Dev", false));
        settings.add(BROCK, new EnvironmentSettings("https://forwarder.messaging.example:8000", "https://forwarder.messaging.example:8007", "https://s04-user-files.storage.example/media/", "Gale Dev", false));
        settings.add(RYAN, new EnvironmentSettings("https://forwarder.messaging.example:8020", "https://forwarder.messaging.example:8027", "https://s04-user-files.storage.example/media/", "Iris Dev", false));
        settings.add(BEN, new EnvironmentSettings("https://forwarder.messaging.example:8070", "https://forwarder.messaging.example:8077", "https://s04-user-files.storage.example/media/", "Jory Dev", false));
        settings.add(MAX, new EnvironmentSettings("https://forwarder.messaging.example:8060", "https://forwarder.messaging.example:8067", "https://s04-user-files.storage.example/media/", "Kit Dev", false));
        settings.add(BLAKE, new EnvironmentSettings("https://forwarder.messaging.example:8080", "https://forwarder.messaging.example:8087", "https://s04-user-files.storage.example/media/", "Nell Dev", false));
        settings.add(HARRY, new EnvironmentSettings("https://forwarder.messaging.example:8090", "https://forwarder.messaging.example:8097", "https://s04-user-files.storage.example/media/", "Omar Dev", false));

        return settings;
    }

    public static EnvironmentSettings getEnvironment(Context context, int setting) {
        AndroidUtils.saveToPermanentPrefs(context, TAG, "lastUsed", setting);

        // Valid indexes run from 0 to 10, one for each of the eleven constants above.
        return getAll().get(setting);
    }

    public static EnvironmentSettings getLastEnvironment(Context context) {
        // When nothing has been saved, the int getter's default of 0 selects production. The
        // lookup then writes the same index again.
        return getEnvironment(context, AndroidUtils.getIntFromPermanentPrefs(context, TAG, "lastUsed"));
    }
}
