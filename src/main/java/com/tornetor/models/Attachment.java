/*
 * Models one attachment row and provides static helpers that write attachments from server JSON
 * into the attachments table and read them back by message. Instances are built from a Cursor
 * already positioned on a row. insertAttachments writes through BaseModel.insert, and
 * getForMessage returns a cursor that at most one row per message can reach.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment {
  private static final String TAG="Attachment";
  public static final String ATTACHMENTS_DIR = "attachments";

  private String mMessageId;
  private String mUrl;
  private String mId;
  private String mMimeType;
  private String mFileName;

  /**
   * The cursor must be positioned on a row. getColumnIndex returns -1 for any of these column
   * names that is absent.
   */
  public Attachment(Cursor cursor) {
    mId = cursor.getString(cursor.getColumnIndex("id"));
    mUrl = cursor.getString(cursor.getColumnIndex("url"));
    mMimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
    mMessageId = cursor.getString(cursor.getColumnIndex("message_id"));
    mFileName = cursor.getString(cursor.getColumnIndex("filename"));
  }

  public String getMessageId() {
    return mMessageId;
  }


  public boolean isImage() {
    // This is a substring test, so "image/png" and "image/jpeg" both count as images.
    return mMimeType.contains("image");
  }

  public String getId() {
    return mId;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getName() {
    return mFileName;
  }

  public String getType() {
    return mMimeType;
  }
  public static void insertAttachments(Context context, JSONArray attachmentJsonArray, String messageId, boolean replace) {
    try {
      for (int i = 0; i < attachmentJsonArray.length(); i++) {
        JSONObject attachment = attachmentJsonArray.getJSONObject(i);
        String mimetype;
        // Falls back to the "type" key when "mimetype" is absent. If neither key exists, getString
        // throws and the loop stops.
        if (attachment.has("mimetype")) {
          mimetype = attachment.getString("mimetype");
        } else  {
          mimetype = attachment.getString("type");
        }
        // The attachments constant is used here as the table name. replace chooses INSERT OR
        // REPLACE over INSERT OR IGNORE.
        BaseModel.insert(context,
            ATTACHMENTS_DIR,
            replace,
            new Insertion("message_id", messageId),
            new Insertion("mimetype", mimetype),
            Insertion.getString("url", attachment),
            Insertion.getString("filename", attachment));
      }
    } catch (JSONException e) {
      // A JSON error stops at the failing element. Rows already inserted for earlier elements
      // remain.
      Logger.getInstance().logI(TAG, e.toString());
    }
  }

  public static Cursor getForMessage(DatabaseHelper dbHelper, String messageId) {
    Cursor cursor;
    try {
      // Only one attachment per message is used: the first one found.
      String query = "SELECT id as _id, * FROM attachments WHERE message_id = ? LIMIT 1";
      // id is aliased as _id because Android cursor adapters require a column with that name.
      cursor = dbHelper.rawQuery(query, new String[] { messageId });
    } catch (SQLiteException e) {
      // On a query error callers get an empty cursor with only an _id column, not an exception.
      cursor = new MatrixCursor(new String[] { "_id" });
    }
    return cursor;
  }
}
