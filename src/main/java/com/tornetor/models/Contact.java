/*
 * Models a contact backed by either the synced contacts table or the local_contacts table, whose
 * ids start with "local-". Objects are built from cursor rows, and email and twitter live inside
 * an extra_info JSON object. save serializes the contact with its group links and sends it to the
 * API, creating it for local ids and updating it otherwise. On success the server reply is written
 * back through insert, and cleanLocalContacts flags duplicate locals as deleted. importContacts
 * waits for a local-contact sync event, then runs convertLocalToReal (get followed by save) on the
 * local rows returned by getAll.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;
import com.tornetor.util.ISO8601;
import com.tornetor.util.PhoneNumberUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Contact extends BaseModel {

	/**
	 * Favorites (rows with a matching favorite_contacts entry) go under 'Favorites', nameless
	 * contacts under '#', and the rest under their upper-cased first letter, so "alice" gives "A".
	 */
	public static final String SQL_SECTION = "case when f.id IS NOT NULL then 'Favorites' when name LIKE '[No Name]' then '#' else upper(substr(name, 1, 1)) end as section";
	/**
	 * The local variants drop the favorites case because the local_contacts query has no
	 * favorite_contacts alias f.
	 */
	public static final String SQL_SECTION_LOCAL = "case when name LIKE '[No Name]' then '#'  else upper(substr(name, 1, 1)) end as section";
	/**
	 * Favorites sort as ' ', which comes before any letter, and nameless rows as 'ZZ', which comes
	 * after any single upper-case letter, so favorites lead and '#' trails.
	 */
	public static final String SQL_SORT_BY = "case when f.id IS NOT NULL then ' ' when name LIKE '[No Name]' then 'ZZ' else upper(substr(name, 1, 1)) end as sort_by";
	public static final String SQL_SORT_BY_LOCAL = "case when name LIKE '[No Name]' then 'ZZ' else upper(substr(name, 1, 1)) end as sort_by";

	public static final String NO_NAME = "[No Name]";

	public static final String TAG = "Contact";

	private String mId;
	private String mName;
	private String mNumber;
	private String mKeyword;
	private Date mDateCreated;
	private Date mDateModified;
	private JSONObject mExtraInfoJson;
	private boolean mIsDeleted;
	private boolean mIsBlocked;
	private boolean mIsScreened;
	private boolean mIsOwned;
	private boolean mIsMemberOfGroup;

	public Contact(Cursor cursor, Context context) {
		super(context);
		mId = cursor.getString(cursor.getColumnIndex("id"));
		mName = cursor.getString(cursor.getColumnIndex("name"));
		mNumber = cursor.getString(cursor.getColumnIndex("number"));
		mKeyword = cursor.getString(cursor.getColumnIndex("keyword"));
		mDateCreated = getDate(cursor, "date_created");
		mDateModified = getDate(cursor, "date_modified");
		// Flags are stored as integers, and only 1 counts as true.
		mIsDeleted = (cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
		mIsBlocked = (cursor.getInt(cursor.getColumnIndex("blocked")) == 1);
		mIsScreened = (cursor.getInt(cursor.getColumnIndex("screened")) == 1);
		mIsOwned = (cursor.getInt(cursor.getColumnIndex("is_owned")) == 1);

		try {
			// Unparseable extra_info becomes an empty object, so the email and twitter getters
			// return empty strings instead of failing.
			mExtraInfoJson = new JSONObject(cursor.getString(cursor.getColumnIndex("extra_info")));
		} catch (JSONException e) {
			mExtraInfoJson = new JSONObject();
		}
		// Only local rows carry an email column; other contacts keep email inside extra_info, which
		// is where save sends it.
		if (mId.contains("local")) {
			setEmail(cursor.getString(cursor.getColumnIndex("email")));
		}

		// Only some queries select is_member_of_group; getColumnIndex gives -1 when it is absent,
		// which leaves the flag false.
		if (cursor.getColumnIndex("is_member_of_group") >= 0) {
			mIsMemberOfGroup = cursor.getInt(cursor.getColumnIndex("is_member_of_group")) == 1;
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public Contact setName(String name) {
		mName = name;
		return this;
	}

	public String getNumber() {
		return mNumber;
	}

	public Contact setNumber(String number) {
		mNumber = number;
		return this;
	}

	public String getNameOrNumber() {
		String name = getName();
		// A null, empty or placeholder name falls back to the formatted number.
		if (name == null || name.equals("") || name.equals(NO_NAME)) {
			return Format.phoneNumber(getNumber());
		} else {
			return name;
		}
	}

	public String getEmail() {
		// A missing key yields an empty string rather than null.
		if (mExtraInfoJson.has("email")) {
			try {
				return mExtraInfoJson.getString("email");
			} catch (JSONException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	public Contact setEmail(String email) {
		try {
			mExtraInfoJson.put("email", email);
		} catch (JSONException e) {
			// Not sure how this will fail.
		}
		return this;
	}

	public String getTwitter() {
		if (mExtraInfoJson.has("twitter")) {
			try {
				String twitterHandle = mExtraInfoJson.getString("twitter");

				// A leading @ is added only when missing: "bob" returns "@bob", while "@bob" stays
				// as it is.
				if (twitterHandle == null || twitterHandle.startsWith("@")) {
					return twitterHandle;
				} else {
					return "@" + twitterHandle;
				}
			} catch (JSONException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	public Contact setTwitter(String twitterHandle) {
		try {
			mExtraInfoJson.put("twitter", twitterHandle);
		} catch (JSONException e) {
			// Not sure how this will fail.
		}
		return this;
	}

	public boolean getIsScreened() {
		return mIsScreened;
	}

	public boolean getIsBlocked() {
		return mIsBlocked;
	}

	public Contact setIsScreened(boolean isScreened) {
		mIsScreened = isScreened;
		return this;
	}

	public boolean getIsMemberOfGroup() {
		return mIsMemberOfGroup;
	}

	public boolean isLocal() {
		return mId.startsWith("local-");
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	public void save(final Context context, final Callback<JsonObject> callback) {
		JSONObject json = new JSONObject();
		// Group links come from the local contact_groups table, so only links already stored there
		// are sent.
		final Cursor groups = getGroups(DatabaseHelper.getInstance(context));

		try {
			JSONArray groupsArray = new JSONArray();
			groups.moveToFirst();
			while (groups.isAfterLast() == false) {
				// Rows whose Group id is null are skipped, and group 12 is sent as
				// "/api/v1/groups/12/".
				if (new Group(groups, context).getId() != null) {
					groupsArray.put("/api/v1/groups/" + new Group(groups, context).getId() + "/");
				}
				groups.moveToNext();
			}

			json.put("groups", groupsArray);
			json.put("blocked", mIsBlocked);
			json.put("date_created", ISO8601.fromDate(mDateCreated));
			json.put("date_modified", ISO8601.fromDate(mDateModified));
			json.put("deleted", mIsDeleted);
			// An empty extra_info object is sent as an empty string rather than "{}".
			json.put("extra_info", (mExtraInfoJson.length() > 0 ? mExtraInfoJson.toString() : ""));
			json.put("id", mId);
			json.put("keyword", mKeyword);
			json.put("name", mName);
			json.put("number", mNumber);
			json.put("screened", mIsScreened);
			json.put("resource_uri", "/api/v1/contacts/" + mId + "/");
			json.put("local_gateway", false);
			json.put("is_owned", mIsOwned);
		} catch (JSONException e) {
			// Not sure how this could happen.
		}
		finally {
			// The groups cursor is closed even if building the JSON throws.
			groups.close();
		}

		if (mId.startsWith("local-")) {
			// Local ids are not sent; the contact goes through createContact and the reply, with
			// its new id, is stored by insert.
			json.remove("id");

			Logger.getInstance().logEvent("Contact Imported");

			torneTorApiService.createContact(AndroidUtils.jsonToGson(json), new Callback<JsonObject>() {
				public void success(JsonObject result, Response response) {
					// The reply is stored first, so cleanLocalContacts can then flag any local
					// whose number now appears in contacts, which hides the imported local from
					// listings.
					Contact.insert(context, true, AndroidUtils.gsonToJson(result));
					Contact.cleanLocalContacts(context);

					callback.success(result, response);
				}

				public void failure(RetrofitError retrofitError) {
					callback.failure(retrofitError);
				}
			});
		} else {
			Logger.getInstance().logEvent("Contact Edited");

			torneTorApiService.updateContact(mId, AndroidUtils.jsonToGson(json), new Callback<JsonObject>() {
				public void success(JsonObject result, Response response) {
					Contact.insert(context, true, AndroidUtils.gsonToJson(result));
					Contact.cleanLocalContacts(context);

					callback.success(result, response);
				}

				public void failure(RetrofitError retrofitError) {
					callback.failure(retrofitError);
				}
			});
		}
	}

	public void delete(final Context context, Callback<JsonObject> callback) {
		Logger.getInstance().logEvent("Contact Deleted");
		// The local row is flagged deleted before the request is sent, so listings hide it at
		// once; the callback receives only the API outcome.
		DatabaseHelper.getInstance(context).rawExecute("UPDATE contacts SET deleted=1 WHERE id=?", new String[]{mId});
		mIsDeleted = true;
		torneTorApiService.deleteContact(getId(), callback);
	}

	public Cursor getGroups(DatabaseHelper db) {
		Cursor cursor = null;

		try {
			// The LEFT JOIN keeps contact_groups rows whose group is missing, giving them null
			// group columns.
			cursor = db.rawQuery("SELECT g.* FROM contact_groups cg LEFT JOIN groups g ON cg.group_id = g.id WHERE cg.contact_id = ?", new String[] { getId() });
		} catch (SQLiteException e) {
			cursor = new MatrixCursor(new String[] {});
		}

		return cursor;
	}

	public Cursor getAllGroups(Context context) {
		Cursor cursor = null;

		try {
			DatabaseHelper db = DatabaseHelper.getInstance(context);
			// Every non-deleted group is listed, with has_contact 1 when this contact belongs to
			// it and 0 otherwise, because the contact filter sits in the join condition rather
			// than in WHERE.
			cursor = db.rawQuery("SELECT g.*, cg.group_id IS NOT NULL as has_contact FROM groups g LEFT OUTER JOIN contact_groups cg ON cg.group_id = g.id AND cg.contact_id = ? WHERE g.deleted = 0", new String[] { getId() });
		} catch (SQLiteException e) {
			cursor = new MatrixCursor(new String[] {});
		}

		return cursor;
	}

	public static Cursor getAll(DatabaseHelper db) {
		return getAll(null, db);
	}

	public static Cursor getAll(String query, DatabaseHelper db) {
		Cursor cursor = null;
		String where = "";
		String[] args = new String[] {};

		if (query != null) {
			where = "AND ((name LIKE (? || '%') OR name LIKE ('% ' || ? || '%')) OR number LIKE ('%' || ? || '%')) ";
			// The filter is appended to both halves of the UNION, so its three placeholders appear
			// twice and six copies of query are bound.
			args = new String[] { query, query, query, query, query, query };
		}

		try {
			// Favorites are detected through the outer join, the two tables are merged by UNION
			// (which also drops identical rows), and the result is ordered by sort_by, then name,
			// then number.
			cursor = db.rawQuery("SELECT " + Contact.SQL_SECTION + ", " + Contact.SQL_SORT_BY + ", contacts.* FROM contacts LEFT OUTER JOIN favorite_contacts f ON contacts.id = f.id WHERE deleted = 0 AND number IS NOT NULL AND name != '[No Name]' " + where +
					                     " UNION " +
					                     "SELECT " + Contact.SQL_SECTION_LOCAL + ", " + Contact.SQL_SORT_BY_LOCAL + ", local_contacts.* FROM local_contacts WHERE deleted = 0 AND number IS NOT NULL AND name != '[No Name]' " + where +
					                     "ORDER BY sort_by, name, number ASC", args);
		} catch (SQLiteException e) {
			Logger.getInstance().logE(TAG, e.toString());
			cursor = new MatrixCursor(new String[] {});
		}

		return cursor;
	}

	public static Contact get(Context context, String id) throws NoSuchRecordError {
		return get(context, id, DatabaseHelper.getInstance(context));
	}

	public static Contact get(Context context, String id, DatabaseHelper db) throws NoSuchRecordError {
		Cursor cursor = null;
		try {
			// The table is chosen by id prefix, and an empty result throws NoSuchRecordError; a
			// SQLiteException is not caught here and reaches the caller.
			cursor = db.rawQuery("SELECT * FROM " + (id.startsWith("local-") ? "local_contacts" : "contacts") + " WHERE id=? ", new String[] { id });
			if (cursor == null || cursor.getCount() == 0) {
				throw new NoSuchRecordError(TAG, id);
			}
			cursor.moveToFirst();
			Contact contact = new Contact(cursor, context);
			cursor.close();
			return contact;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static Cursor getByNumber(Context context, String number) {
		Cursor cursor = null;
		String realNumber = number;
		// A null number becomes empty, so the pattern reduces to LIKE '%' and matches every row
		// with a non-null number; deleted rows are not filtered out.
		if (realNumber == null) {
			realNumber = "";
		}
		try {
			cursor = DatabaseHelper.getInstance(context).rawQuery("SELECT * FROM contacts WHERE number LIKE ? || '%'", new String[] { realNumber });
		} catch (SQLiteException e) {
			Logger.getInstance().logE(TAG, e.toString());
			cursor = new MatrixCursor(new String[] {});
		}
		return cursor;
	}

	public static void create(Context context, String name, String number, Callback<JsonObject> callback, TorneTorApiService api) {
		JSONObject contact = new JSONObject();
		try {
			contact.put("name", name);
			contact.put("number", number);
		} catch (JSONException e) {

		}
		create(context, contact, callback, api);
	}

	public static void create(final Context context, JSONObject jsonObject, final Callback<JsonObject> callback, TorneTorApiService api) {
		Logger.getInstance().logEvent("Contact Created");

		api.createContact(AndroidUtils.jsonToGson(jsonObject), new Callback<JsonObject>() {
			public void success(JsonObject result, Response response) {
				// The server's copy is stored locally before the caller's success handler runs.
				insert(context, true, AndroidUtils.gsonToJson(result));
				callback.success(result, response);
			}

			public void failure(RetrofitError retrofitError) {
				Logger.getInstance().logW(TAG, retrofitError.getMessage());
				callback.failure(retrofitError);
			}
		});
	}

	public static void insert(Context context, boolean replace, JSONObject json) {
		insert(context, "contacts", replace,
				Insertion.getString("id", json),
				Insertion.getDate("date_created", json),
				Insertion.getDate("date_modified", json),
				Insertion.getBoolean("deleted", json),
				Insertion.getBoolean("blocked", json),
				Insertion.getString("name", json),
				Insertion.getString("number", json),
				Insertion.getString("keyword", json),
				Insertion.getString("extra_info", json),
				Insertion.getBoolean("is_owned", json),
				Insertion.getBoolean("screened", json)
				);

		// Stays null when the groups key is missing or any entry fails, and in that case existing
		// links are left untouched.
		String[] contactGroups;
		try {
			JSONArray contactGroupsJSON = json.getJSONArray("groups");

			contactGroups = new String[contactGroupsJSON.length()];
			for (int i = 0, len = contactGroupsJSON.length(); i < len; i++) {
				contactGroups[i] = contactGroupsJSON.getString(i);
				// Resource URIs are reduced to bare ids: "/api/v1/groups/12/" becomes "12".
				contactGroups[i] = contactGroups[i].replace("/api/v1/groups/", "");
				if (contactGroups[i].endsWith("/")) {
					contactGroups[i] = contactGroups[i].substring(0, contactGroups[i].length() - 1);
				}
			}
		} catch (Exception e) {
			contactGroups = null;
		}

		if (contactGroups != null) {
			SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
			// Old links are removed and new ones added in one transaction, so a failure partway
			// keeps the previous links; an empty groups array clears every link.
			db.beginTransaction();
			try {
				db.execSQL("DELETE FROM contact_groups WHERE contact_id=?", new Object[] { json.optString("id") });
				for (String group_id : contactGroups) {
					db.execSQL("INSERT INTO contact_groups (contact_id, group_id) VALUES (?, ?)", new Object[] { json.optString("id"), group_id });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public static void insertLocal(Context context, String id, String name, String number, String email) {
		// Both id and keyword carry the "local-" prefix, which routes get to local_contacts and
		// makes save create the contact rather than update it.
		DatabaseHelper.getInstance(context).rawExecute("INSERT OR REPLACE INTO local_contacts " +
						"(id, date_created, date_modified, name, number, email, keyword" +
						") VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[]{"local-" + id,
						ISO8601.fromDate(new Date()),
						ISO8601.fromDate(new Date()),
						name,
						PhoneNumberUtils.normalize(number),
						email,
						"local-" + id
				});
	}

	public static void importContacts(final Context context, final TorneTorApiService torneTorApiService, final DatabaseHelper databaseHelper) {
		// The listener is registered before the fetch is triggered, so a completion raised during
		// the trigger is still received.
		Events.on(context, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE", new Events.Receiver() {
			@Override
			public void onReceive(JSONObject data) {
				// The listener removes itself on first delivery, so each call imports once.
				Events.off(context, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
				Cursor allContacts = Contact.getAll(databaseHelper);
				try{
					// The cursor starts before the first row, so moveToNext visits each row; only
					// local ids are converted, and each save completes asynchronously.
					while(allContacts.moveToNext()){
						Contact contact = new Contact(allContacts, context);
						if(contact.getId().contains("local-")){
							try {
								Contact.convertLocalToReal(context, contact.getId(), new Callback<JsonObject>() {
									@Override
									public void success(JsonObject jsonObject, Response response) {
									}

									@Override
									public void failure(RetrofitError retrofitError) {
										Logger.getInstance().logW(TAG, "Import contact failed: " + retrofitError.getMessage());
									}
								}, torneTorApiService);
							} catch (NoSuchRecordError e) {
								Logger.getInstance().logW(TAG, "Import contact failed: " + e.getMessage());
							}
						}
					}
				} finally {
					allContacts.close();
					// Posting to the main looper lets the toast show whatever thread delivers the
					// event; it appears once requests are started, not when they finish.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getText(R.string.import_complete), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		Toast.makeText(context, context.getText(R.string.importing_contacts), Toast.LENGTH_LONG).show();
		Events.trigger("SyncService.FETCH_LOCAL_CONTACTS", null);
	}

	/**
	 * Rows are only flagged, and the listing queries filter on deleted = 0, so flagged locals
	 * disappear from getAll.
	 */
	public static void cleanLocalContacts(Context context) {
		// Remove locals with numbers already saved as contacts
		DatabaseHelper.getInstance(context).rawExecute("UPDATE local_contacts SET deleted = 1 WHERE number IN (SELECT number FROM contacts)", new String[] {});

		// Remove locals whose number matches a local contact's name
		DatabaseHelper.getInstance(context).rawExecute("UPDATE local_contacts SET deleted = 1 WHERE number IN (SELECT name FROM local_contacts)", new String[] {});

		// Remove locals whose email matches a local contact's name
		DatabaseHelper.getInstance(context).rawExecute("UPDATE local_contacts SET deleted = 1 WHERE email IN (SELECT name FROM local_contacts)", new String[] {});
	}

	public static void convertLocalToReal(Context context, String local_id, Callback<JsonObject> callback, TorneTorApiService api) throws NoSuchRecordError {
		// Loads the local row and saves it, which goes through createContact because the id starts
		// with "local-"; a missing row throws before any request is made.
		Contact.get(context, local_id).save(context, callback);
	}
}
