/*
 * Holds one enterprise user row and keeps it in sync with the server. A user is built from a
 * cursor returned by getAll, whose column names the constructor reads by name. Setters change only
 * this object. save posts every field to torneTorApiService.updateEnterpriseUser, and only on
 * success is the server's reply written to enterprise_users through insert, before the caller's
 * callback runs. On failure the local table is untouched and the caller gets the error.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EnterpriseUser extends BaseModel {
	public static final String TAG = "EnterpriseUser";

	private String enterpriseId;
	private String mId;
	private String mName;
	private String mNumber;
	private int mPlanNumber;
	private String mImageUrl;
	private JSONObject mPlanUsage;

	/**
	 * Copies every column while the cursor is on the wanted row, so the caller may move or close
	 * the cursor afterwards.
	 */
	public EnterpriseUser(final Cursor cursor, final String enterpriseId, final Context context) {
		super(context);
		this.enterpriseId = enterpriseId;
		this.mId = cursor.getString(cursor.getColumnIndex("user_id"));
		this.mName = cursor.getString(cursor.getColumnIndex("name"));
		this.mNumber = cursor.getString(cursor.getColumnIndex("tornetor_number"));
		this.mPlanNumber = cursor.getInt(cursor.getColumnIndex("payment_plan_id"));
		this.mImageUrl = cursor.getString(cursor.getColumnIndex("image"));
		// If plan_usage is empty or not valid JSON, mPlanUsage stays null (invalid JSON is logged),
		// so the rest of the user still loads.
		try {
			String planUsage = cursor.getString(cursor.getColumnIndex("plan_usage"));
			if (planUsage != null) {
				mPlanUsage = new JSONObject(planUsage);
			}
		} catch (JSONException e) {
			Logger.getInstance().logI(TAG, e.toString());
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * The new plan stays in memory until save sends it as payment_plan_id.
	 */
	public void setPlan(int plan) {
		mPlanNumber = plan;
	}

	@Override
	public void save(Context context, final Callback<JsonObject> callback) {
		JSONObject blob = new JSONObject();
		try {
			blob.put("user_id", mId);
			blob.put("name", mName);
			blob.put("tornetor_number", mNumber);
			blob.put("payment_plan_id", mPlanNumber);
			blob.put("image", mImageUrl);
			blob.put("plan_usage", mPlanUsage);
		} catch (JSONException e) {
			Logger.getInstance().logI(TAG, e.toString());
		}

		torneTorApiService.updateEnterpriseUser(mId, enterpriseId, AndroidUtils.jsonToGson(blob),
				new Callback<JsonObject>() {
					public void success(JsonObject result, Response response) {
						insert(Application.getContext(), true, AndroidUtils.gsonToJson(result));
						callback.success(result, response);
					}

					public void failure(RetrofitError error) {
						callback.failure(error);
					}
				});
	}

	@Override
	public void delete(Context context, final Callback<JsonObject> callback) {

	}

	/**
	 * Matches the filter anywhere in the name through the concatenated LIKE pattern, so "an" finds
	 * "Dana"; an empty filter matches every row. Results are sorted by name.
	 */
	public static Cursor getAll(Context context, String filter) {
		Cursor cursor = null;

        try {
            String query = "SELECT id, user_id, name, image, payment_plan_id, tornetor_number, plan_usage"
                    + " FROM enterprise_users"
                    + " WHERE name LIKE '%' || ? || '%'"
                    + " ORDER BY name ASC";

            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            cursor = dbHelper.rawQuery(query, new String[] { filter });

        } catch (SQLiteException e) {
            // An SQLite error returns an empty cursor with no columns, so callers simply see zero
            // rows.
            cursor = new MatrixCursor(new String[] { });

        }

        return cursor;
    }

	/**
	 * Maps server JSON keys onto enterprise_users columns. modifiedTs goes through getDate, and
	 * localModifiedTs is stamped with the current time in milliseconds, so each write records when
	 * this device stored it.
	 */
	public static void insert(Context context, boolean replace, JSONObject blob) {
        insert(
                context,
                "enterprise_users",
                replace,
                Insertion.getString("id", blob),
                Insertion.getString("user_id", blob),
                Insertion.getString("name", blob),
                Insertion.getString("tornetor_number", blob),
                Insertion.getDate("modifiedTs", blob),
                Insertion.getString("image", blob),
                Insertion.getInt("payment_plan_id", blob),
                Insertion.getBoolean("deleted", blob),
                Insertion.getString("plan_usage", blob),
                new Insertion("localModifiedTs", System.currentTimeMillis())
        );
    }


}
