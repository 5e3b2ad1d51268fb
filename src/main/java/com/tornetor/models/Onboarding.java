package com.tornetor.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class responsible for transitioning the user through on-boarding, shows on-boarding text, new number dialog...
 * etc
 */
public class Onboarding {
    private static Onboarding mOnboarding;
    private SharedPreferences mPreferences;

    /**
     * Created once on first use. The first caller's context supplies the preferences, and later
     * contexts are ignored.
     */
    public static Onboarding getInstance(Context context) {
        if (mOnboarding == null) {
            SharedPreferences preferences = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE);
            mOnboarding = new Onboarding(preferences);
        }
        return mOnboarding;
    }

    public Onboarding(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Returns whether or not a user should see on-boarding.
     * @return boolean
     */
    public boolean showOnboarding() {
        // False until signedUp runs, and false again after closedNewNumberDialog.
        return mPreferences.getBoolean("SHOW_ONBOARDING", false);
    }

    public boolean showNewNumberDialog() {
        return mPreferences.getBoolean("SHOW_NEW_NUMBER_DIALOG", false);
    }

    /**
     * Sets both flags. apply updates memory at once and writes to disk in the background.
     */
    public void signedUp() {
        mPreferences.edit().putBoolean("SHOW_NEW_NUMBER_DIALOG", true)
                .putBoolean("SHOW_ONBOARDING", true)
                .apply();
    }

    /**
     * Removing the keys makes both getters fall back to false.
     */
    public void closedNewNumberDialog() {
        mPreferences.edit().remove("SHOW_NEW_NUMBER_DIALOG").remove("SHOW_ONBOARDING").apply();
    }
}
