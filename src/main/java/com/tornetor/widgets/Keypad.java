/*
 * Shows a phone keypad and reports each key press to a Listener as a string: the digits 0 to 9,
 * "*" and "#", plus "+" on a long press of 0. init inflates the large or standard layout according
 * to the isDualPaneLayout boolean resource. It then wires click and long-press handlers on every
 * view whose id is in the static key map. fillKeys builds that map once by resolving ids from
 * their resource names, and all later keypads reuse it.
 */
package com.tornetor.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tornetor.R;

import java.util.HashMap;
import java.util.Map;

public class Keypad extends FrameLayout {
    protected Listener mListener;
    /**
     * Static and shared by every Keypad and KeypadLarge; it maps each key view id to the string
     * sent to the listener, and the first instance that needs it fills it.
     */
    protected static Map<Integer, String> keys;

    public Keypad(Context context) {
        super(context);
        init(context);
    }

    public Keypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Keypad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called from every constructor; because it is public and overridable, a subclass override
     * such as KeypadLarge's runs instead of this body.
     */
    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getResources().getBoolean(R.bool.isDualPaneLayout)) {
            inflater.inflate(R.layout.widgets_keypad_large, this);
        } else {
            inflater.inflate(R.layout.widgets_keypad, this);
        }

        // Filled only once per process; later instances reuse the ids already resolved.
        if (keys == null) {
            fillKeys(context);
        }

        for (Map.Entry<Integer, String> entry : keys.entrySet()) {
            final int id = entry.getKey();
            final String value = entry.getValue();
            // Each view is looked up by id in the layout just inflated, so both layouts must
            // contain all twelve key ids.
            View view = findViewById(id);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // Presses made before setListener still give haptic feedback but are not
                    // reported.
                    if (mListener != null) {
                        mListener.onClick(value);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    // A long press on 0 sends "+" and consumes the press. Other keys return false,
                    // leaving the press unconsumed so the normal click fires on release.
                    if (value.equals("0") && mListener != null) {
                        mListener.onClick("+");
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Ids are resolved by name: "key_0" to "key_9" map to their digit, and "key_star" and
     * "key_pound" map to "*" and "#".
     */
    protected void fillKeys(Context context) {
        keys = new HashMap<Integer, String>();
        Resources resources = getResources();
        String packageName = context.getPackageName();
        for (int i = 0; i < 10; i++) {
            keys.put(resources.getIdentifier("key_" + i, "id", packageName), i + "");
        }
        keys.put(resources.getIdentifier("key_star", "id", packageName), "*");
        keys.put(resources.getIdentifier("key_pound", "id", packageName), "#");
    }

    /**
     * Receives every key value as a one-character string.
     */
    public static abstract class Listener {
        public abstract void onClick(String value);
    }
}
