/*
 * Launches the app's first activity against the test server and waits for the app info to arrive.
 * It then prints the activity's class name and every visible, non-empty text on its screen.
 */
package com.tornetor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: the stand-in server, the app under Robolectric pointed at it, the launcher activity,
 * and what its screen shows.
 */
public class StartExample extends StandInTestCase {

    @Test
    public void start() {
        Activity activity = launch();
        waitFor("the first screen", () -> app.getComponent().appInfo().getPusherKey() != null);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view stops here, so nothing beneath it is printed either. Text
        // views print their text, and groups recurse into each child in order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
