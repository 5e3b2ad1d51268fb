/*
 * Abstract list row that supplies an id, its row view and the underlying object.
 */
package com.tornetor.data;

import android.view.View;
import android.view.ViewGroup;

public abstract class Entry {
    public abstract long getId();

    public abstract View getView(View convertView, ViewGroup parent);

    public abstract Object getObject();
}
