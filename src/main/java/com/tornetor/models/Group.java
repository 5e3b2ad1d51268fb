/*
 * Models a contact group read from the local groups table and changed through the server. Create,
 * save, delete and membership changes each call torneTorApiService first. The local SQLite tables
 * groups and contact_groups are updated only inside the success callback, just before the caller's
 * callback runs; on failure nothing local changes and the RetrofitError is passed on. Static
 * readers build cursors for group lists and for a sectioned contact picker that merges server and
 * local contacts. When SQLite fails, they return an empty MatrixCursor.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.google.gson.JsonObject;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Group extends BaseModel {

    public static String TAG = "Group";

    private String mId;
    private Date mDateCreated;
    private Date mDateModified;
    private boolean mIsDeleted;
    private String mName;
    private String mSlug;
    private boolean mTextToSubscribe;
    private boolean mIsShared;
    private int mShareInviteCount;
    private String mPermissions;
    private boolean mHasContact;

    /**
     * Reads the current cursor row by column name. Integer flags become booleans by comparing to
     * 1, so any other stored value reads as false.
     */
    public Group(Cursor cursor, Context context) {
        super(context);
        this.mId = cursor.getString(cursor.getColumnIndex("id"));
        this.mDateCreated = getDate(cursor, "date_created");
        this.mDateModified = getDate(cursor, "date_modified");
        this.mIsDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1 ? true : false;
        this.mName = cursor.getString(cursor.getColumnIndex("name"));
        this.mSlug = cursor.getString(cursor.getColumnIndex("slug"));
        this.mTextToSubscribe = cursor.getInt(cursor.getColumnIndex("text_to_subscribe")) == 1 ? true : false;
        this.mIsShared = cursor.getInt(cursor.getColumnIndex("is_shared")) == 1 ? true : false;
        this.mShareInviteCount = cursor.getInt(cursor.getColumnIndex("share_invite_count"));
        this.mPermissions = cursor.getString(cursor.getColumnIndex("permissions"));
        // has_contact appears only in some queries. When the column is absent, getColumnIndex
        // returns -1 and mHasContact keeps its default of false.
        if (cursor.getColumnIndex("has_contact") >= 0)
            this.mHasContact = cursor.getInt(cursor.getColumnIndex("has_contact")) == 1 ? true : false;
    }

    public String getId() {
        return this.mId;
    }

    public boolean getIsDeleted() {
        return this.mIsDeleted;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * Setters only change this object and return it for chaining. Nothing persists until save
     * succeeds.
     */
    public Group setName(String value) {
        this.mName = value;
        return this;
    }

    public String getSlug() {
        return this.mSlug;
    }

    public Group setSlug(String value) {
        this.mSlug = value;
        return this;
    }

    public boolean getTextToSubscribe() {
        return this.mTextToSubscribe;
    }

    public Group setTextToSubscribe(boolean value) {
        this.mTextToSubscribe = value;
        return this;
    }

    public boolean getIsShared() {
        return this.mIsShared;
    }

    public int getShareInviteCount() {
        return this.mShareInviteCount;
    }

    public String getPermissions() {
        return this.mPermissions;
    }

    public boolean getHasContact() {
        return this.mHasContact;
    }

    /**
     * Deletes on the server, then marks the local row deleted=1 instead of removing it. getAll
     * filters on deleted = 0, so the group leaves the lists, while its contact_groups rows are not
     * touched here.
     */
    public void delete(final Context context, final Callback<JsonObject> callback) {
        Logger.getInstance().logEvent("Group Deleted");
        torneTorApiService.deleteGroup(this.getId(), new Callback<JsonObject>() {
            public void success(JsonObject result, Response response) {
                DatabaseHelper.getInstance(context).rawExecute(
                        "UPDATE groups SET deleted=1 WHERE id=?",
                        new String[] { mId });
                callback.success(result, response);
            }

            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends id, deleted, name, slug and text_to_subscribe only. On success the local row is
     * rewritten from the server's reply, so it shows what the server stored rather than these
     * fields.
     */
    public void save(final Context context, final Callback<JsonObject> callback) {
        JSONObject blob = new JSONObject();
        try {
            blob.put("deleted", this.mIsDeleted);
            blob.put("id", this.mId);
            blob.put("name", this.mName);
            blob.put("slug", this.mSlug);
            blob.put("text_to_subscribe", this.mTextToSubscribe);
        } catch (JSONException e) { }

        Logger.getInstance().logEvent("Group Updated");
        torneTorApiService.updateGroup(this.mId, AndroidUtils.jsonToGson(blob), new Callback<JsonObject>() {
            public void success(JsonObject result, Response response) {
                insert(context, true, AndroidUtils.gsonToJson(result));
                callback.success(result, response);
            }

            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Ids starting with "local-" are local contacts with no server id. They are first converted
     * through Contact.convertLocalToReal, and the "id" from that response is the one added to the
     * group. Other ids are added directly.
     */
    public void addContact(final Context context,
                           final String contactId,
                           final Callback<JsonObject> callback) {
        if (contactId.startsWith("local-")) {
            try {
                Contact.convertLocalToReal(context, contactId, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject object, Response response) {
                        addTorneTorContactToGroup(context, object.get("id").getAsString(), callback);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                }, torneTorApiService);

            } catch (NoSuchRecordError e) {
                // A missing local record is logged and reported as an unexpected RetrofitError, so
                // the caller's callback still fires once.
                logger.handleException(TAG, e);
                callback.failure(RetrofitError.unexpectedError(null, e));
            }
        }
        else {
            addTorneTorContactToGroup(context, contactId, callback);
        }
    }

    /**
     * Posts a body of the form {"add": [contactId]} for this group. On success the group/contact
     * pair is written to contact_groups, which is what getRealSize, getAll and getAllContacts
     * count and join on.
     */
    private void addTorneTorContactToGroup(final Context context,
                                          final String contactId,
                                          final Callback<JsonObject> callback) {
        JSONObject blob = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(contactId);
            blob.put("add", array);
        } catch (JSONException e) { }

        Logger.getInstance().logEvent("Contact Added to Group");
        torneTorApiService.addContactToGroup(this.mId, AndroidUtils.jsonToGson(blob), new Callback<JsonObject>() {
            public void success(JsonObject result, Response response) {
                DatabaseHelper.getInstance(context).rawExecute(
                        "INSERT OR REPLACE INTO contact_groups (group_id, contact_id) VALUES (?, ?)",
                        new Object[] { getId(), contactId });

                callback.success(result, response);
            }

            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void removeContact(final Context context,
                              final String contactId,
                              final Callback<JsonObject> callback) {
        // Local-only ids return at once, without a request and without calling the callback.
        if (contactId.startsWith("local-"))
            return;

        // The body mirrors the add request, as {"remove": [contactId]}. The matching
        // contact_groups row is deleted only after the server succeeds.
        JSONObject blob = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(contactId);
            blob.put("remove", array);
        } catch (JSONException e) { }

        Logger.getInstance().logEvent("Contact Removed from Group");
        torneTorApiService.deleteGroupContact(this.getId(), AndroidUtils.jsonToGson(blob), new Callback<JsonObject>() {
            public void success(JsonObject result, Response response) {
                DatabaseHelper.getInstance(context).rawExecute(
                        "DELETE FROM contact_groups WHERE group_id = ? AND contact_id = ?",
                        new Object[] { getId(), contactId });

                callback.success(result, response);
            }

            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Counts this group's membership rows in contact_groups. An SQLite error leaves the result at
     * 0.
     */
    public int getRealSize(DatabaseHelper helper) {
        Cursor cursor = null;
        int ret = 0;

        try {
            cursor = helper.rawQuery(
                    "SELECT count(*) FROM contact_groups WHERE group_id = ?",
                    new String[] { this.getId() });

            cursor.moveToFirst();
            ret = cursor.getInt(0);

        } catch (SQLiteException e) {

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return ret;
    }

    public Cursor getAllContacts(Context context, String filter) {
        // Server contacts need only to be undeleted. Local contacts must also have a number to be
        // listed.
        String where = "deleted = 0 ";
        String phoneWhere = "deleted = 0 AND number IS NOT NULL ";

        // The first placeholder is always the group id used in the contact_groups join condition,
        // which comes before any WHERE clause in the query text.
        String[] args = new String[] { getId() };

        // A filter appends four placeholders in query order: name and number for contacts, then
        // name and number for local_contacts. For example, the filter "jo" gives args {groupId,
        // "jo", "jo", "jo", "jo"}.
        if (null != filter && filter.length() > 0) {
            where += "AND (name LIKE ('%' || ? || '%') OR number LIKE ('%' || ? || '%')) ";
            phoneWhere += "AND (name LIKE ('%' || ? || '%') OR number LIKE ('%' || ? || '%')) ";
            args = new String[] { getId(), filter, filter, filter, filter };
        }

        Cursor cursor = null;
        // The UNION requires local_contacts.* to have as many columns as contacts.* plus the
        // favorites-free layout. Local rows always get is_member_of_group 0 and never fall under
        // 'Favorites'.
        try {

            // A favorite gets section 'Favorites' and sort key ' ', and a space sorts before
            // letters. '[No Name]' gets section '#' and key 'ZZ', which sorts after any single
            // letter. Any other name uses its uppercased first letter, so "bob" gives 'B' for
            // both. Group members come first, then sort key, name and number.
            cursor = DatabaseHelper.getInstance(context).rawQuery(
                "SELECT case " +
                    "when f.id IS NOT NULL then 'Favorites' " +
                    "when name LIKE '[No Name]' then '#' " +
                    "else upper(substr(name, 1, 1)) " +
                "end as section, " +

                "case " +
                    "when f.id IS NOT NULL then ' ' " +
                    "when name LIKE '[No Name]' then 'ZZ' " +
                    "else upper(substr(name, 1, 1)) " +
                "end as sort_by, " +
                "contacts.*, (contact_groups.group_id IS NOT NULL) as is_member_of_group " +
                "FROM contacts " +
                "LEFT OUTER JOIN contact_groups ON " +
                    "  contact_groups.group_id = ? " +
                    "AND contacts.id = contact_groups.contact_id " +
                "LEFT OUTER JOIN favorite_contacts f ON " +
                    "contacts.id = f.id " +
                "WHERE " + where +
                "UNION " +
                "SELECT case " +
                    "when name LIKE '[No Name]' then '#' " +
                    "else upper(substr(name, 1, 1)) " +
                "end as section, " +
                "case " +
                    "when name LIKE '[No Name]' then 'ZZ' " +
                    "else upper(substr(name, 1, 1)) " +
                "end as sort_by, " +
                "local_contacts.*, 0 as is_member_of_group " +
                "FROM local_contacts WHERE " + phoneWhere +
                "ORDER BY is_member_of_group DESC, sort_by ASC, name ASC, number ASC", args);

        } catch (SQLiteException e) {
            logger.logE(TAG, e.toString());

            // The error is logged, and the empty cursor with no columns lets callers iterate zero
            // rows.
            cursor = new MatrixCursor(new String[] { });
        }

        return cursor;
    }

    /**
     * Looks up one group by id. An absent row throws NoSuchRecordError, but an SQLite error is
     * only logged and null is returned, so callers must handle both outcomes.
     */
    public static Group get(Context context,
                            DatabaseHelper dbHelper,
                            String id) throws NoSuchRecordError {
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQuery("SELECT * FROM groups WHERE id=?", new String[] { id });

            if (cursor == null || cursor.getCount() == 0) {
                throw new NoSuchRecordError(TAG, id);
            } else {
                cursor.moveToFirst();
                // The constructor copies every column, so the finally block may close the cursor
                // once the Group is built.
                return new Group(cursor, context);
            }

        } catch (SQLiteException e) {
            Logger.getInstance().logE(TAG, e.toString());

        } finally {
            if (null != cursor)
                cursor.close();
        }

        return null;
    }

    /**
     * Turns every row of getAll into a Group, then closes the cursor. The list keeps getAll's
     * order by name.
     */
    public static ArrayList<Group> getList(Context context, DatabaseHelper helper) {
        Cursor cursor = null;
        ArrayList<Group> list = new ArrayList<Group>();

        try {
            cursor = getAll(helper);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(new Group(cursor, context));
                cursor.moveToNext();
            }

        } finally {
            if (null != cursor)
                cursor.close();
        }

        return list;
    }

    /**
     * Lists undeleted groups by name with a member count. The subquery counts contact_groups rows
     * per group_id, and COALESCE turns a group with no rows into size 0. section is the first
     * character of the name, not uppercased, so "family" gives 'f'.
     */
    public static Cursor getAll(DatabaseHelper dbHelper) {
        Cursor cursor = null;

        try {
            String query = "SELECT " +
                    "substr(g.name, 1, 1) as section, g.*, COALESCE(t.size, 0) AS size " +
                    "FROM groups AS g " +
                    "LEFT JOIN ( " +
                    "  SELECT cg.group_id, count(*) as size FROM contact_groups AS cg GROUP BY cg.group_id " +
                    ") AS t ON g.id = t.group_id " +
                    "WHERE g.deleted = 0 " +
                    "ORDER BY g.name ASC";
            cursor = dbHelper.rawQuery(query, new String[] { });

        } catch (SQLiteException e) {
            Logger.getInstance().logE(TAG, e.toString());

            cursor = new MatrixCursor(new String[] { });
        }

        return cursor;
    }

    /**
     * Creates a group with the given name and text_to_subscribe switched on.
     */
    public static void create(Context context,
                              String name,
                              Callback<JsonObject> callback,
                              TorneTorApiService torneTorApiService) {
        JSONObject blob = new JSONObject();
        try {
            blob.put("name", name);
            blob.put("text_to_subscribe", true);
        } catch (JSONException e) { }

        Group.create(context, blob, callback, torneTorApiService);
    }

    public static void create(final Context context,
                              JSONObject blob,
                              final Callback<JsonObject> callback,
                              TorneTorApiService torneTorApiService) {
        Logger.getInstance().logEvent("Group Created");
        // The group returned by the server, including its server-assigned id, is inserted locally
        // with replace before the caller's callback runs.
        torneTorApiService.createGroup(AndroidUtils.jsonToGson(blob), new Callback<JsonObject>() {
            public void success(JsonObject result, Response response) {
                Group.insert(context, true, AndroidUtils.gsonToJson(result));
                callback.success(result, response);
            }

            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Maps server JSON keys straight onto groups columns. Absent keys become the Insertion
     * defaults: an empty string, 0 for false, or a null date. Columns not listed here, such as
     * share_invite_count, are not supplied by this write.
     */
    public static void insert(Context context, boolean replace, JSONObject blob) {
        insert(
                context,
                "groups",
                replace,
                Insertion.getString("id", blob),
                Insertion.getDate("date_created", blob),
                Insertion.getDate("date_modified", blob),
                Insertion.getBoolean("deleted", blob),
                Insertion.getString("name", blob),
                Insertion.getString("slug", blob),
                Insertion.getBoolean("text_to_subscribe", blob),
                Insertion.getBoolean("is_shared", blob),
                Insertion.getString("permissions", blob)
        );
    }

}
