/*
 * Turns database Cursor rows into plain message-thread values. fromCursor walks every row from the
 * first one and builds one entry per row. It closes the cursor when it finishes, even if reading a
 * row throws.
 */
package com.tornetor.ui;

import android.database.Cursor;

import com.tornetor.models.BaseModel;

import java.util.ArrayList;
import java.util.Date;

class ThreadEntry {

    private String id;
    private String title;
    private String message;
    private Date date;
    private boolean isUnread;
    private boolean isMissedCall;
    private boolean isInbound;

    ThreadEntry(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        message = cursor.getString(cursor.getColumnIndex("text"));
        date = BaseModel.getDate(cursor, "sent");
        // An integer flag counts as true only when it equals exactly 1, so 0, 2 or any other value
        // reads as false.
        isMissedCall = cursor.getInt(cursor.getColumnIndex("isMissedCall")) == 1;
        isUnread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        // isInbound is true only when direction equals "incoming" exactly, including case.
        isInbound = cursor.getString(cursor.getColumnIndex("direction")).equals("incoming");
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getMessage() {
        return message;
    }

    Date getDate() {
        return date;
    }

    boolean isUnread() {
        return isUnread;
    }

    boolean isMissedCall() {
        return isMissedCall;
    }

    boolean isInbound() {
        return isInbound;
    }

    static ArrayList<ThreadEntry> fromCursor(Cursor cursor) {
        ArrayList<ThreadEntry> entries = new ArrayList<>();
        try {
            // The loop moves to the first row itself, so the cursor's earlier position does not
            // matter. An empty cursor yields an empty list, and the cursor is still closed.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                entries.add(new ThreadEntry(cursor));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }
}
