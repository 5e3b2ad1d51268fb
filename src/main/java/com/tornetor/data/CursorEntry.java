package com.tornetor.data;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * An entry for one row of a shared cursor. It keeps the row's position and moves the cursor back
 * to it before each use.
 */
public abstract class CursorEntry extends Entry {
    private final Cursor mCursor;
    private final int mPosition;

    public CursorEntry(Cursor cursor) {
        mCursor = cursor;
        mPosition = cursor.getPosition();
    }

    public abstract View getView(Cursor cursor, View convertView, ViewGroup parent);

    @Override
    public View getView(View convertView, ViewGroup parent) {
        mCursor.moveToPosition(mPosition);
        return getView(mCursor, convertView, parent);
    }

    /**
     * The cursor, moved to this entry's row.
     */
    @Override
    public Object getObject() {
        mCursor.moveToPosition(mPosition);
        return mCursor;
    }

    /**
     * The row's "id" column read as a number; rows without one use their position.
     */
    @Override
    public long getId() {
        mCursor.moveToPosition(mPosition);
        int column = mCursor.getColumnIndex("id");
        return column < 0 ? mPosition : mCursor.getLong(column);
    }
}
