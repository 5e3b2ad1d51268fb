/*
 * Base for persisted model types. Its constructor fills the API service and logger fields from the
 * application's component, and subclasses supply id, save and delete. The static insert helper
 * builds one INSERT statement from Insertion triples and runs it with bound values. getDate turns
 * an ISO 8601 text column into a Date with a fixed fallback.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.ISO8601;

import java.text.ParseException;
import java.util.Date;

import javax.inject.Inject;

import retrofit.Callback;

/**
 * Subclasses get torneTorApiService and logger from the application component when constructed.
 */
public abstract class BaseModel {
  @Inject TorneTorApiService torneTorApiService;
  @Inject Logger logger;

  /**
   * The application context must be this app's Application subclass; otherwise the cast throws
   * ClassCastException.
   */
  public BaseModel(Context context) {
    Application application = (Application) context.getApplicationContext();
    application.getComponent().inject(this);
  }

  public abstract String getId();

  public abstract void save(Context context, Callback<JsonObject> callback);

  public abstract void delete(Context context, Callback<JsonObject> callback);

  protected static void insert(Context context, String table, boolean updateOnConflict, Insertion... insertions) {
    String[] columns = new String[insertions.length];
    String[] substitutions = new String[insertions.length];
    Object[] values = new Object[insertions.length];
    // The three arrays stay index-aligned, so the i-th placeholder binds the i-th value.
    for (int i = 0; i < insertions.length; i++) {
      columns[i] = insertions[i].column;
      substitutions[i] = insertions[i].substitution;
      values[i] = insertions[i].value;
    }
    DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
    StringBuilder query = new StringBuilder();
    // Example: insertions for message_id and mimetype, each with substitution "?", and
    // updateOnConflict true build "INSERT OR REPLACE INTO attachments (message_id,mimetype) VALUES
    // (?,?)".
    query.append("INSERT OR ");
    if (updateOnConflict) {
      query.append("REPLACE");
    } else {
      query.append("IGNORE");
    }
    query.append(" INTO ");
    query.append(table);
    query.append(" (");
    query.append(TextUtils.join(",", columns));
    query.append(") VALUES (");
    query.append(TextUtils.join(",", substitutions));
    query.append(")");
    dbHelper.rawExecute(query.toString(), values);
  }

  /**
   * Returns the epoch, Date(0), both for a null column and for text that fails to parse, so
   * callers never get null.
   */
  public static Date getDate(Cursor cursor, String columnName) {
    String dateString = cursor.getString(cursor.getColumnIndex(columnName));
    if (dateString == null) {
      return new Date(0);
    }
    try {
      return ISO8601.toDate(dateString);
    } catch (ParseException e) {
      return new Date(0);
    }
  }
}
