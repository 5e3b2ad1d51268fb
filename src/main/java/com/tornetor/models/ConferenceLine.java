/*
 * Reads conference lines from the local conference_lines table and formats their pin and invite
 * text. getAll queries rows not flagged deleted, ordered by id; getList walks that cursor into
 * objects and closes it; get loads one row by id and throws NoSuchRecordError when the row is
 * absent or the query fails. insert copies server JSON fields into the table through the shared
 * insert helper.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.google.gson.JsonObject;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;

public class ConferenceLine extends BaseModel {

    public static final String TAG = "ConferenceLine";

    String mId;
    String mName;
    String mNumber;
    String mPin;

    /**
     * Columns are looked up by name, so the cursor must include id, name, phoneNumber and
     * kazooPin, as both queries here select.
     */
    public ConferenceLine(Cursor cursor, Context context) {
        super(context);
        this.mId = cursor.getString(cursor.getColumnIndex("id"));
        this.mName = cursor.getString(cursor.getColumnIndex("name"));
        this.mNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        this.mPin = cursor.getString(cursor.getColumnIndex("kazooPin"));
    }

    @Override
    public String getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public String getNumber() {
        return this.mNumber;
    }

    public String getPin() {
        return this.mPin;
    }

    public String getPinText(Context context) {
        // A pin counts as missing when it is null, empty or the literal text "null"; a pin of 4321
        // yields the pin prefix string followed by 4321.
        if (this.mPin != null && !this.mPin.equals("null") && !this.mPin.equals("")) {
            return context.getString(R.string.conference_line_pin_prefix) + this.mPin;
        } else {
            return context.getString(R.string.conference_line_no_pin);
        }
    }

    public String getInviteText(Context context) {
        String inviteText = context.getString(R.string.conference_line_invite_message);

        // When no pin exists, {PIN} is replaced by an empty string, so the no-pin wording from
        // getPinText never appears in the invite.
        inviteText = inviteText.replace("{NUMBER}", this.mNumber);
        inviteText = inviteText.replace(
                "{PIN}",
                this.mPin != null && !this.mPin.equals("") && !this.mPin.equals("null")
                        ? this.getPinText(context) : ""
        );

        return inviteText;
    }

    @Override
    public void save(Context context, Callback<JsonObject> callback) {

    }

    @Override
    public void delete(Context context, Callback<JsonObject> callback) {

    }

    public static ArrayList<ConferenceLine> getList(DatabaseHelper db, Context context) {
        ArrayList<ConferenceLine> cfLines = new ArrayList<ConferenceLine>();
        Cursor cursor = null;
        try {
            cursor = getAll(db);
            // On an empty cursor moveToFirst leaves it past the end, so the loop never runs and an
            // empty list is returned.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                cfLines.add(new ConferenceLine(cursor, context));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cfLines;
    }

    public static Cursor getAll(DatabaseHelper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id, name, phoneNumber, kazooPin FROM " +
                    "conference_lines WHERE deleted = 0 ORDER BY id ASC", new String[] {});
        } catch (SQLiteException e) {
            Logger.getInstance().logE(TAG, e.toString());
            // A column-less empty cursor replaces a failed query, so callers can still iterate
            // over it and close it.
            cursor = new MatrixCursor(new String[] {});
        }
        return cursor;
    }

    public static ConferenceLine get(String id, DatabaseHelper db, Context context) throws NoSuchRecordError {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id, name, phoneNumber, kazooPin FROM " +
                    "conference_lines WHERE id = ? ORDER BY id ASC", new String[] {id});
            // An id with no row and a failing query both end in the same NoSuchRecordError, the
            // latter after logging.
            if (cursor == null || cursor.getCount() == 0) {
                throw new NoSuchRecordError(TAG, id);
            }
            cursor.moveToFirst();
            return new ConferenceLine(cursor, context);
        } catch (SQLiteException e) {
            Logger.getInstance().logE(TAG, e.toString());
            throw new NoSuchRecordError(TAG, id);
        } finally {
            // The ConferenceLine has already copied its fields, so closing here does not affect
            // the returned object.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void insert(Context context, boolean replace, JSONObject json) {
        // Each column value is read from the JSON by key through an Insertion accessor matching
        // its type, and replace is passed through unchanged.
        insert(context, "conference_lines", replace,
                Insertion.getString("id", json),
                Insertion.getDate("createdTs", json),
                Insertion.getBoolean("deleted", json),
                Insertion.getString("enterprise", json),
                Insertion.getString("kazooId", json),
                Insertion.getInt("kazooMaxMembers", json),
                Insertion.getString("kazooPin", json),
                Insertion.getDate("modifiedTs", json),
                Insertion.getString("name", json),
                Insertion.getString("phoneNumber", json)
        );
    }
}
