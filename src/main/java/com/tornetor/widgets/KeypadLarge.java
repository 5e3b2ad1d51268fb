/*
 * A Keypad that always inflates the large layout, whatever the dual-pane resource says. The parent
 * constructors call init, so this override runs in place of the parent's. It wires the same haptic
 * click, listener reporting and long-press "+" on 0 against the parent's shared static key map.
 */
package com.tornetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;

import com.tornetor.R;

import java.util.Map;

public class KeypadLarge extends Keypad {
    public KeypadLarge(Context context) {
        super(context);
    }

    public KeypadLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeypadLarge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widgets_keypad_large, this);

        // Fills the same static map the parent uses, so keypads of either class share one set of
        // resolved ids.
        if (keys == null) {
            super.fillKeys(context);
        }

        for (Map.Entry<Integer, String> entry : keys.entrySet()) {
            final int id = entry.getKey();
            final String value = entry.getValue();
            View view = findViewById(id);
            
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    if (mListener != null) {
                        mListener.onClick(value);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    // Long press on 0 sends "+" and consumes the press; any other key returns
                    // false and its normal click follows.
                    if (value.equals("0") && mListener != null) {
                        mListener.onClick("+");
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
