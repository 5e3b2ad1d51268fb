package com.tornetor.data;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List adapter over the rows of a cursor. The subclass supplies the cursor for the current filter
 * and turns it into entries; refresh() queries again. The cursor stays open while its entries are
 * shown and is closed by the next refresh or by destroy().
 */
public abstract class Adapter extends BaseAdapter implements Filterable {
    protected Context mContext;
    protected ArrayList<Entry> mEntries = new ArrayList<>();
    protected CharSequence mFilter = "";
    private Cursor mCursor;

    /**
     * Sets itself on the list.
     */
    public Adapter(ListView listView) {
        mContext = listView.getContext();
        listView.setAdapter(this);
    }

    /**
     * filter is never null; an empty one asks for every row.
     */
    public abstract Cursor getCursor(CharSequence filter);

    public abstract ArrayList<Entry> getItems(Cursor cursor);

    public void refresh() {
        Cursor previous = mCursor;
        mCursor = getCursor(mFilter);
        mEntries = getItems(mCursor);
        notifyDataSetChanged();
        if (previous != null && previous != mCursor) {
            previous.close();
        }
    }

    public void destroy() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position).getObject();
    }

    @Override
    public long getItemId(int position) {
        return mEntries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mEntries.get(position).getView(convertView, parent);
    }

    /**
     * Keeps the constraint as the filter and refreshes on the UI thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mFilter = constraint == null ? "" : constraint;
                refresh();
            }
        };
    }
}
