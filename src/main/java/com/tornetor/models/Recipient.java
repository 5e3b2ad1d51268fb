/*
 * Builds recipient suggestions by substring-matching a query against contacts, local contacts and
 * groups, and copies the matches into an in-memory cursor with _id, value, name and label columns.
 * The constructor reads the value, name and label columns of such a row. A recipient has no id,
 * and its save and delete do nothing.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.google.gson.JsonObject;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.util.Format;

import retrofit.Callback;

public class Recipient extends BaseModel
{
	public static final String TAG = "Recipient";

	private String mValue;
	private String mName;
	private String mLabel;

	public Recipient (Cursor cursor, Context appContext)
	{
		super(appContext);

		mValue = cursor.getString (cursor.getColumnIndex (Columns.VALUE));
		mName = cursor.getString (cursor.getColumnIndex (Columns.NAME));
		mLabel = cursor.getString (cursor.getColumnIndex (Columns.LABEL));
	}


	@Override
	public String getId() { return ""; }


	@Override
	public void save (Context appContext, Callback<JsonObject> callback) { }


	@Override
	public void delete (Context appContext, Callback<JsonObject> callback) { }


	/**
	 * 	Static get queries for Recipient.  All of these methods are blocking.
	 */
	public static Cursor search (Context context, String query)
	{
		// The counter i runs across both queries, so every row gets a distinct _id: three contact
		// matches take 0 to 2 and the first group match takes 3. value carries a prefixed id,
		// "contact:" or "group:", and label carries the formatted number or the word Group.
		MatrixCursor suggestions = new MatrixCursor (new String[] { "_id", Columns.VALUE, Columns.NAME, Columns.LABEL } );
		Cursor cursor = null;
		int i = 0;

		try
		{
			// The query is bound four times, once per LIKE, so any name or number that contains it
			// matches. A "[No Name]" contact can still match by number. UNION drops rows that are
			// identical across the two tables, and the ORDER BY sorts the combined result.
			cursor = DatabaseHelper.getInstance(context).rawQuery (

				// Fetch individual contacts
				"SELECT id, name, number FROM contacts WHERE ((name LIKE '%' || ? || '%' AND "
				+ "name NOT LIKE '[No Name]') OR (number LIKE '%' || ? || '%')) AND "
				+ "deleted = 0 "

				// Match local contacts
				+ " UNION SELECT id, name, number FROM local_contacts WHERE ((name LIKE '%' || ? || '%' AND "
				+ "name NOT LIKE '[No Name]') OR (number LIKE '%' || ? || '%')) AND "
				+ "deleted = 0 AND "
				+ "number != '' " // Skip local contacts without a number

				// Sort by name and number
				+ "ORDER BY name ASC, number ASC", new String[] { query, query, query, query } );

			while (cursor.moveToNext())
			{
				String name = cursor.getString (cursor.getColumnIndex ("name"));
				String number = Format.phoneNumber (cursor.getString (cursor.getColumnIndex ("number")));
				String id = "contact:" + cursor.getString (cursor.getColumnIndex ("id"));

				suggestions.addRow (new Object[] { i++, id, name, number });
			}
		}
		catch (SQLiteException e)
		{
			// TODO: Handle!
			Logger.getInstance().logE (TAG, e.toString());
		}
		finally
		{
			// The rows are already copied into suggestions, so closing here loses nothing. A
			// failure in the contact query is logged and the group search still runs.
			if (cursor != null)
				cursor.close();
		}

		try
		{
			cursor = DatabaseHelper.getInstance(context).rawQuery ("SELECT id, name FROM groups WHERE ("
				+ "name LIKE '%' || ? || '%' ) AND deleted = 0 ORDER BY " + Columns.NAME + " ASC", new String[] { query } );

			while (cursor.moveToNext())
			{
				String name = cursor.getString (cursor.getColumnIndex ("name"));

				String id = "group:" + cursor.getString (cursor.getColumnIndex ("id"));
				suggestions.addRow (new Object[] { i++, id, name, "Group" });
			}
		}
		catch (SQLiteException e)
		{
			// TODO: Handle!
			Logger.getInstance().logE (TAG, e.toString());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		// Never null, and the caller owns this cursor.
		return suggestions;
	}

	public static abstract class Columns
	{
		public static final String VALUE = "value";
		public static final String NAME = "name";
		public static final String LABEL = "label";
	}

}
