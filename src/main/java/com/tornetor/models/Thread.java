/*
 * Represents one conversation thread, a row of the local "threads" table, and moves it between
 * three forms: JSON from the server, a database row, and in-memory lists of recipients. The static
 * insert turns server JSON into a row and derives the title, call flags and display text as it
 * goes. get, getInbox and getThreadIdByContactId read rows back, and the constructors pass each
 * row through init. initializeContacts turns the stored contacts and groups JSON into the two
 * lists that getRecipients, getNamesOrNumber and sendMessage rely on. Message access, deletion and
 * read state combine local SQL updates with calls on the inherited API service.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.util.Format;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Thread extends BaseModel {

    public static final String TAG = "Thread";

    private String mId;
    private boolean mIsDeleted;
    private Date mSent;
    private Date mScheduledAt;
    private Date mCreatedAt;
    private Date mModifiedAt;
    private String mDirection;
    private String mText;
    private ArrayList<Contact> mContacts;
    private ArrayList<Group> mGroups;
    /**
     * Raw JSON array text from the "contacts" column. initializeContacts parses it into mContacts,
     * and getTitle parses it again on its own.
     */
    private String mContactList;
    private String mGroupList;
    private boolean mIsUnread;
    private boolean mIsMissedCall;
    private boolean mIsPlacedCall;
    private boolean mIsReceivedCall;
    private int mCallDuration;
    private String mVoicemailUrl;
    private String mTranscriptionStatus;
    private boolean mIsVoicemail;
    /**
     * Cached display title. A null or empty value makes getTitle compute it and write it back to
     * the row.
     */
    private String mTitle;

    /**
     * Lightweight recipient snapshot taken from the thread JSON. The "[No Name]" default is a
     * sentinel that getNamesOrNumber compares against to show the number instead.
     */
    public class Contact {
        public String id;
        public String name;
        public String number;


        public Contact() {

            id = "";
            name = "[No Name]";
            number = "";
        }

        /**
         * Loads the full contact record by this id. Throws NoSuchRecordError when the local
         * database has no such contact.
         */
        public com.tornetor.models.Contact toFullContact(Context context, DatabaseHelper databaseHelper) throws NoSuchRecordError {

            return com.tornetor.models.Contact.get(context, id, databaseHelper);
        }
    }

    public class Group {
        public String id;
        public String name;

        public com.tornetor.models.Group toFullGroup(Context context) throws NoSuchRecordError {

            // Uses the shared DatabaseHelper singleton rather than a helper passed in by the
            // caller.
            return com.tornetor.models.Group.get(context, DatabaseHelper.getInstance(
                    context), id);
        }
    }

    public Thread(Context c) {

        super(c);
    }

    public Thread(final Context c, final Cursor cursor, final DatabaseHelper dbHelper) {

        super(c);

        // This constructor always parses recipients, so getContacts and getGroups are filled.
        init(c, cursor, true, dbHelper);
    }

    public Thread(final Context c, final Cursor cursor, final boolean initContacts,
                  final DatabaseHelper dbHelper) {

        super(c);

        // With initContacts false both recipient lists stay empty, which is cheaper for callers
        // that only need the scalar columns.
        init(c, cursor, initContacts, dbHelper);
    }

    private void init(final Context c, final Cursor cursor, final boolean initContacts,
                      final DatabaseHelper dbHelper) {

        // Every column is looked up by name, so any query feeding this constructor must select all
        // of these columns, for example with "*".
        mId = cursor.getString(cursor.getColumnIndex("id"));
        // Booleans are stored as integers, and only the value 1 counts as true.
        mIsDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        mIsUnread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        mSent = getDate(cursor, "sent");
        mScheduledAt = getDate(cursor, "scheduled_at");
        mCreatedAt = getDate(cursor, "created_at");
        mModifiedAt = getDate(cursor, "modified_at");
        mDirection = cursor.getString(cursor.getColumnIndex("direction"));
        mText = cursor.getString(cursor.getColumnIndex("text"));
        // The lists are created before initializeContacts runs because that method appends to them
        // rather than replacing them.
        mContacts = new ArrayList<>();
        mGroups = new ArrayList<>();
        mContactList = cursor.getString(cursor.getColumnIndex("contacts"));
        mGroupList = cursor.getString(cursor.getColumnIndex("groups"));
        if (initContacts) {
            initializeContacts(c, dbHelper);
        }

        mIsMissedCall = cursor.getInt(cursor.getColumnIndex("isMissedCall")) == 1;
        mIsPlacedCall = cursor.getInt(cursor.getColumnIndex("isPlacedCall")) == 1;
        mIsVoicemail = cursor.getInt(cursor.getColumnIndex("isVoicemail")) == 1;
        mIsReceivedCall = cursor.getInt(cursor.getColumnIndex("isReceivedCall")) == 1;
        mCallDuration = cursor.getInt(cursor.getColumnIndex("callDuration"));
        mVoicemailUrl = cursor.getString(cursor.getColumnIndex("voicemailUrl"));
        mTranscriptionStatus = cursor.getString(cursor.getColumnIndex("transcriptionStatus"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
    }

    /**
     * Appends to mContacts and mGroups without clearing them, so calling it on an instance already
     * built with initContacts true adds every recipient a second time.
     */
    public void initializeContacts(final Context context, final DatabaseHelper dbHelper) {

        JSONArray contactsArray;
        JSONArray groupsArray;
        try {
            // Malformed JSON ends this loop at the failing entry. Contacts added before it are
            // kept, and groups are still parsed because they have their own try block.
            contactsArray = new JSONArray(mContactList);
            for (int i = 0; i < contactsArray.length(); i++) {
                JSONObject attrs = contactsArray.getJSONObject(i);
                Contact contact = new Contact();

                if (attrs.has("id")) {
                    contact.id = attrs.getString("id");
                }

                if (attrs.has("name")) {
                    contact.name = attrs.getString("name");
                }

                if (attrs.has("number")) {
                    contact.number = attrs.getString("number");
                }

                // A local contact record, when found, overrides the name and number carried in the
                // thread JSON, so the lists show current local values.
                try {
                    com.tornetor.models.Contact c = com.tornetor.models.Contact.get(
                            context, contact.id, dbHelper);
                    if (c != null) {
                        contact.name = c.getName();
                        contact.number = c.getNumber();
                    }
                } catch (NoSuchRecordError e) {
                    // It's OK if no record exists; the values from the thread are kept
                }
                mContacts.add(contact);
            }
        } catch (JSONException e) {

        }

        try {
            // Groups are not looked up in the local database. A missing "name" leaves the field
            // null, since Group has no defaults.
            groupsArray = new JSONArray(mGroupList);
            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject attrs = groupsArray.getJSONObject(i);
                Group group = new Group();

                if (attrs.has("id")) {
                    group.id = attrs.getString("id");
                }

                if (attrs.has("name")) {
                    group.name = attrs.getString("name");
                }

                mGroups.add(group);
            }
        } catch (JSONException e) {

        }


    }

    @Override
    public String getId() {

        return mId;
    }

    public ArrayList<Contact> getContacts() {

        return mContacts;
    }

    public ArrayList<Group> getGroups() {

        return mGroups;
    }

    /**
     * Generates a string list of recipients for this object that can be used
     * for sending a message
     *
     * @returns A string CSV list of this threads recipients
     */
    public String getRecipients() {

        // Builds typed recipient tokens, contacts first and then groups. Example: contacts 7 and 9
        // and group 3 give "contact:7,contact:9,group:3". sendMessage passes this string as the
        // recipient list.
        ArrayList<String> members = new ArrayList<String>();

        for (Contact contact : mContacts) {
            members.add("contact:" + contact.id);
        }

        for (Group group : mGroups) {
            members.add("group:" + group.id);
        }

        return TextUtils.join(",", members);
    }

    /**
     * Generates a string list of recipients names, or if a name doesn't exist,
     * the formatted number
     *
     * @returns A string CSV list of this threads recipients
     */
    public String getNamesOrNumber() {
        ArrayList<String> members = new ArrayList<String>();

        for (Contact contact : mContacts) {
            // Contacts still holding the placeholder name fall back to their formatted number, so
            // a nameless contact with number N contributes Format.phoneNumber(N).
            if (!contact.name.equals("[No Name]")) {
                members.add(contact.name);
            } else {
                members.add(Format.phoneNumber(contact.number));
            }
        }


        for (Group group : mGroups) {
            members.add(group.name);
        }


        return TextUtils.join(", ", members);
    }

    public Date getDate() {

        return mSent;
    }

    public boolean isMissedCall() {

        return mIsMissedCall;
    }

    public String getTitle(final Context context) {

        // Reads the JSON columns directly rather than mContacts and mGroups, so it works even when
        // the thread was built with initContacts false. As a side effect it inserts every listed
        // contact and group into the local database without replacing existing rows.
        if (mTitle == null || mTitle.equals("")) {
            ArrayList<String> names = new ArrayList<String>();

            JSONArray array;
            try {
                array = new JSONArray(mContactList);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    // getString throws when "name" is absent. The catch below then skips the rest
                    // of the contacts, but groups are still processed.
                    final String contactName = obj.getString("name");

                    if (contactName == null || "[No Name]".equals(contactName)) {
                        names.add(Format.phoneNumber(obj.getString("number")));
                    } else {
                        names.add(contactName);
                    }
                    com.tornetor.models.Contact.insert(context, false, obj);
                }

            } catch (JSONException e) {
            }

            try {
                array = new JSONArray(mGroupList);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    names.add(obj.getString("name"));
                    com.tornetor.models.Group.insert(context, false, obj);
                }

            } catch (JSONException e) {
            }

            // Example: contact "Ann" and group "Team" give the title "Ann, Team". If both parses
            // fail, the title is empty, so it is recomputed on the next call.
            mTitle = StringUtil.join(names, ", ");

            // Update the thread so that we don't need to compute this ever
            // again...
            DatabaseHelper.getInstance(context).rawExecute(
                    "UPDATE threads SET title = ?" + "WHERE id = ? ",
                    new String[] { mTitle, mId });
        }

        return mTitle;
    }

    public String getText() {

        return mText;
    }

    public boolean isInbound() {

        // True only for the exact value "incoming".
        return mDirection.equals("incoming");
    }

    public boolean isUnread() {

        return mIsUnread;
    }

    @Override
    public void save(Context context, Callback<JsonObject> callback) {

    }

    @Override
    public void delete(final Context context, final Callback<JsonObject> callback) {

        // The local row is touched only after the server confirms the delete. On failure the error
        // goes to the caller and the row is left unchanged.
        torneTorApiService.deleteThread(mId, new Callback<JsonObject>() {

            @Override
            public void failure(RetrofitError error) {

                callback.failure(error);
            }

            @Override
            public void success(JsonObject result, Response response) {

                // Soft delete: the row stays, but getInbox, getThreadIdByContactId and their
                // deleted = 0 filter no longer return it.
                DatabaseHelper.getInstance(context).rawExecute(
                        "UPDATE threads SET deleted = ?" + "WHERE id = ? ",
                        new String[] { "1", mId });
                callback.success(result, response);
            }
        });
    }

    /**
     * Fetches the messages belonging to this thread; should be followed
     * with getMessages
     *
     * @see com.tornetor.models.Thread#getMessages getMessages
     * @returns json Object describing outcome of the method
     */
    public JSONObject fetchMessages(Context c) {

        // Only starts the fetch through Message.fetch. Messages are read afterwards with
        // getMessages or getMessageList.
        return Message.fetch(c, getId(), torneTorApiService);
    }

    public Cursor getMessages(DatabaseHelper dbHelper) {

        try {
            // id is aliased to _id because Android cursor adapters require a column named _id.
            return dbHelper.rawQuery(
                    "SELECT id as _id, * FROM messages "
                            + "WHERE deleted = 0 AND thread_id = ? "
                            + "ORDER BY sent ASC", new String[] { mId });

        } catch (SQLiteException e) {
            // On a query error an empty cursor with only an _id column is returned, so callers
            // iterate over nothing instead of handling null.
            return new MatrixCursor(new String[] { "_id" });
        }
    }

    /**
     * Clears the unread flag in three places, in this order: the in-memory flag, the newest
     * message through Message.markAsRead, and finally the thread row.
     */
    public void markAsRead(Context context, DatabaseHelper dbHelper) {

        //Mark thread as read
        mIsUnread = false;

        //Mark the last message in the thread as read
        Cursor lastMessageCursor = null;
        try {
            // getMessages orders by sent ascending, so the last row is the newest message.
            lastMessageCursor = getMessages(dbHelper);
            lastMessageCursor.moveToLast();
            // The Message is built from whichever row the cursor now points at, so it depends on
            // the ascending sent order of getMessages.
            Message lastMessage = new Message(lastMessageCursor, context);
            lastMessage.markAsRead();
        } finally {
            lastMessageCursor.close();
        }

        //Mark thread as read in local db
        DatabaseHelper.getInstance(context).rawExecute(
                "UPDATE threads SET unread = 0 WHERE id = ?",
                new String[] { mId });
    }

    /**
     * Returns the thread's non-deleted messages oldest first, one Message per row. The cursor is
     * closed even if building a Message throws.
     */
    public ArrayList<Message> getMessageList(Application context, DatabaseHelper dbHelper) {

        Cursor c = null;
        ArrayList<Message> messages = new ArrayList<Message>();
        try {
            c = getMessages(dbHelper);
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run and
            // an empty list is returned.
            c.moveToFirst();

            while (!c.isAfterLast()) {
                messages.add(new Message(c, context));
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messages;
    }

    public void sendMessage(Context c, String message, String selectedContactId,
            JSONArray attachmentInfo, Callback<JsonObject> callback) {

        // The recipients come from getRecipients, so the contact and group lists must already be
        // filled, or the message has no recipients.
        Message.send(c, getRecipients(), message, selectedContactId, attachmentInfo, callback,
                torneTorApiService);
    }

    /**
     * Returns a cursor for all threads in the user's inbox that are not
     * deleted, newest first.
     */
    public static Cursor getInbox(final DatabaseHelper databaseHelper) {

        try {
            // The empty argument array means the query has no bound parameters. On error the
            // exception is logged and an empty cursor with only an _id column is returned.
            return databaseHelper.rawQuery(
                    "SELECT id as _id, * FROM threads " +
                            "WHERE deleted = 0 " +
                            "ORDER BY sent DESC", new String[] {});
        } catch (SQLiteException e) {
            Logger.getInstance().logE(Thread.TAG, e.toString());
            return new MatrixCursor(new String[] { "_id" });
        }
    }

    /**
     * Returns thread ID of contact if it contains only that contact
     */
    public static String getThreadIdByContactId(final Context c, final String contactId) {

        // Stays null unless a matching thread is found whose only recipient is this one contact.
        String threadId = null;
        Cursor cursor = null;

        try {
            // The pattern relies on the stored JSON having no space after the colon. Example:
            // contactId 42 gives %"id":42,% and %"id":42}%. Ordering by length puts the shortest
            // recipient list first, and only that row is examined.
            cursor = DatabaseHelper.getInstance(c).rawQuery(
                            "SELECT * FROM threads WHERE deleted = 0 AND (contacts LIKE ? OR contacts LIKE ?) ORDER BY LENGTH(contacts)",
                            new String[] { "%\"id\":" + contactId + ",%", "%\"id\":" + contactId + "}%" }
                    );

            cursor.moveToFirst();

            // Only the first row is examined. Because rows are ordered by contacts length, a
            // one-recipient thread sorts ahead of larger threads that include the same contact.
            if (cursor.getCount() > 0) {
                // Built with contact parsing on, so the size checks below see the parsed lists.
                Thread thread = new Thread(c, cursor, DatabaseHelper.getInstance(c));
                // There could be multiple threads with the same person so
                // just be sure the one with only this person is used
                if (thread.getContacts().size() == 1 &&
                        thread.getGroups().size() == 0) {
                    threadId = thread.getId();
                }
            }
        } catch (NullPointerException | SQLiteException e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return threadId;
    }

    /**
     * Loads the thread with the given id from the local db.
     *
     * @throws NoSuchRecordError if no such thread exists
     */
    public static Thread get(final Context context, final String id,
            final DatabaseHelper databaseHelper) throws NoSuchRecordError {

        Thread thread = null;
        Cursor cursor = null;

        try {
            cursor = databaseHelper.rawQuery(
                            "SELECT id as _id, * FROM threads WHERE id = ? ",
                            new String[] { id });

            // Only the first matching row is used.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                thread = new Thread(context, cursor, databaseHelper);
            }

        } catch (SQLiteException e) {
            // A query error is logged and then reported the same way as a missing row, through
            // NoSuchRecordError.
            Logger.getInstance().logE(Thread.TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (thread == null) {
            throw new NoSuchRecordError(Thread.TAG, id);
        }

        return thread;
    }

    public static void insert(Context context, final boolean replace,
            final JSONObject data) {

        // Builds the title the same way getTitle does, contacts first and then groups, inserting
        // each contact and group locally without replacing existing rows.
        ArrayList<String> names = new ArrayList<String>();

        try {
            JSONArray arr = data.getJSONArray("contacts");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                final String contactName = obj.getString("name");

                if (contactName == null || "[No Name]".equals(contactName)) {
                    names.add(Format.phoneNumber(obj.getString("number")));
                } else {
                    names.add(contactName);
                }
                com.tornetor.models.Contact.insert(context, false, obj);
            }

        } catch (JSONException e) {
        }

        try {
            JSONArray arr = data.getJSONArray("groups");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                names.add(obj.getString("name"));
                com.tornetor.models.Group.insert(context, false, obj);
            }

        } catch (JSONException e) {
        }

        String title = StringUtil.join(names, ", ");

        // Parse threadId
        String id = null;
        // Accepts either key spelling, with threadId taking precedence. If neither key is present,
        // the id stays null.
        if (data.has("threadId")) {
            id = data.optString("threadId");
        } else if (data.has("thread_id")) {
            id = data.optString("thread_id");
        }

        // Types
        boolean isMissedCall = data.optString("type", "").equals(
                "voicecall-missed");
        boolean isPlacedCall = data.optString("type", "").equals(
                "voicecall-out");
        boolean isVoicemail = data.optString("type", "").equals(
                "voicecall-voicemail");
        boolean isReceivedCall = data.optString("type", "").equals(
                "voicecall-in");

        // Voicemails
        String thread_text = data.optString("text", "");
        String voicemail_url = "";
        String transcription_status = "";
        String transcription = "";
        int duration = 0;
        // The patterns are defined in Message. Only the first match of each is used, and a pattern
        // that does not match leaves the empty or zero default.
        Matcher m = Message.VOICEMAIL_URL.matcher(thread_text);
        if (m.find()) {
            voicemail_url = m.group(1);
        }
        // Call length
        m = Message.CALL_DURATION.matcher(thread_text);
        if (m.find()) {
            duration = Integer.parseInt(m.group(1));
        }

        // Transcription
        m = Message.VOICEMAIL_TRANSCRIPTION.matcher(thread_text);
        if (m.find()) {
            transcription_status = m.group(1);
            transcription = m.group(2);
        }

        // Text
        String text = "";
        // Call types take precedence over the raw text. Example: a voicemail with status
        // "transcribed" and transcription "Call me" stores the text "Voicemail: Call me", and any
        // other status stores "Voicemail".
        if (isPlacedCall) {
            text = "Placed call";
        } else if (isReceivedCall) {
            text = "Received call";
        } else if (isVoicemail) {
            if (transcription_status.equals("transcribed")) {
                text = "Voicemail: " + transcription;
            } else {
                text = "Voicemail";
            }
        } else {
            text = thread_text;
        }

        // Writes one threads row through the inherited insert. contacts and groups are stored as
        // JSON text, which init and initializeContacts later read back.
        insert(context,
               "threads",
               replace,
               new Insertion("id", id),
               Insertion.getBoolean("deleted", data),
               Insertion.getBoolean("unread", data),
               Insertion.getDate("sent", data),
               Insertion.getDate("scheduled_at", data),
               Insertion.getDate("created_at", data),
               Insertion.getDate("modified_at", data),
               Insertion.getString("direction", data),
               new Insertion("text", text),
               Insertion.getJSON("contacts", data),
               Insertion.getJSON("groups", data),
               new Insertion("isMissedCall", isMissedCall ? 1 : 0),
               new Insertion("isPlacedCall", isPlacedCall ? 1 : 0),
               new Insertion("isVoicemail", isVoicemail ? 1 : 0),
               new Insertion("isReceivedCall", isReceivedCall ? 1 : 0),
               new Insertion("callDuration", duration),
               new Insertion("voicemailUrl", voicemail_url),
               new Insertion("transcriptionStatus", transcription_status),
               new Insertion("title", title));
    }

}
