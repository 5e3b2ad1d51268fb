/*
 * Adjusts the platform SearchView's look. On creation and on every focus change it walks the whole
 * child view tree: it zero-sizes each ImageView and gives each EditText no padding and
 * ic_btn_search as its left drawable. It also sets the query text to black, finding that view
 * through its framework id name.
 */
package com.tornetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornetor.R;

public class SearchView extends android.widget.SearchView {
    public SearchView(final Context context) {
        super(context);
        initialize();
    }

    public SearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        fixSearchIcon(this);
        // The query text view is found at runtime by its resource name through getIdentifier.
        final TextView searchSrcTextView = (TextView) this.findViewById(getContext().getResources()
            .getIdentifier("android:id/search_src_text", null, null));

        searchSrcTextView.setTextColor(Color.BLACK);

        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                fixSearchIcon(SearchView.this);
            }
        });
    }

    /**
     * ViewGroups are descended recursively. An ImageView's size is cut to zero by editing its
     * existing layout params in place.
     */
    private void fixSearchIcon(final View v) {
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                fixSearchIcon(vg.getChildAt(i));
            }
        }
        else if (v instanceof ImageView) {
            v.getLayoutParams().height = 0;
            v.getLayoutParams().width = 0;
        }
        else if (v instanceof EditText) {
            v.setPadding(0, 0, 0, 0);

            Drawable d = getResources().getDrawable(R.drawable.ic_btn_search);
            ((EditText) v).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }
}
