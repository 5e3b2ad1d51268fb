/*
 * Wraps one row of the local messages table and moves message data between the server API and that
 * table. The constructor reads a row from a Cursor; getJson turns the fields back into the API's
 * JSON shape, which delete and markAsRead send or store after a server call. The static insert
 * method is the single path into the table: it works out call flags, voicemail link, call duration
 * and transcript text from the raw JSON and stores attachments first. Sending converts any local
 * contact ids through the API, waits on a latch on a background thread, and then posts the
 * message.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.ISO8601;
import com.tornetor.util.PhoneNumberUtils;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Message extends BaseModel {

    /**
     * Server id of the message; also the key used to look up its rows in the attachments table.
     */
    private String mId;
    private Context mContext;
    private String mThreadId;
    private boolean mIsDeleted;
    private boolean mIsUnread;
    private boolean mIsMissedCall;
    private boolean mIsVoicemail;
    private boolean mIsPlacedCall;
    private boolean mIsReceivedCall;
    private Date mSent;
    private Date mScheduledAt;
    private Date mModifiedAt;
    private String mDirection;
    private String mShortlink;
    private String mText;
    private int mCallDuration;
    private String mVoicemailUrl;
    private boolean mHasAttachments;
    private boolean mUnsent;

    /**
     * Placeholder attachment for a message not yet stored with attachment rows; hasAttachments
     * reads it instead of the stored flag when the message is unsent.
     */
    private Attachment mFakeAttachment;

    public static final String TAG = "Message";

    /**
     * Type codes returned by getType; TEXT is the fallback when no call flag is set.
     */
    public static final int VOICEMAIL = 1;
    public static final int PLACED_CALL = 2;
    public static final int TEXT = 3;
    public static final int RECEIVED_CALL = 4;
    public static final int MISSED_CALL = 5;
    public static Pattern VOICEMAIL_URL = Pattern.compile("^.*(https?://[^\\s]+).*$", Pattern.MULTILINE);
    public static Pattern CALL_DURATION = Pattern.compile("([0-9d]+) seconds.*$", Pattern.MULTILINE);
    /**
     * Group 1 is the status word and group 2 is everything after the colon, leading space
     * included: "Voicemail transcription result transcribed: Hi" gives "transcribed" and " Hi".
     */
    public static Pattern VOICEMAIL_TRANSCRIPTION = Pattern.compile("^.*Voicemail transcription result\\s+([^\\s:]+)\\s*:(.*)$", Pattern.MULTILINE);

    /**
     * Reads one row by column name; integer flags count as true only when stored as 1.
     */
    public Message(Cursor cursor, Context context) {
        super(context);
        mContext = context;
        mId = cursor.getString(cursor.getColumnIndex("id"));
        mThreadId = cursor.getString(cursor.getColumnIndex("thread_id"));
        mIsDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        mIsUnread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        mIsMissedCall = cursor.getInt(cursor.getColumnIndex("isMissedCall")) == 1;
        mIsPlacedCall = cursor.getInt(cursor.getColumnIndex("isPlacedCall")) == 1;
        mIsVoicemail = cursor.getInt(cursor.getColumnIndex("isVoicemail")) == 1;
        mIsReceivedCall = cursor.getInt(cursor.getColumnIndex("isReceivedCall")) == 1;
        mSent = getDate(cursor, "sent");
        mScheduledAt = getDate(cursor, "scheduled_at");
        mModifiedAt = getDate(cursor, "modified_at");
        mDirection = cursor.getString(cursor.getColumnIndex("direction"));
        mShortlink = cursor.getString(cursor.getColumnIndex("shortlink"));
        mText = cursor.getString(cursor.getColumnIndex("text"));
        mCallDuration = cursor.getInt(cursor.getColumnIndex("callDuration"));
        mVoicemailUrl = cursor.getString(cursor.getColumnIndex("voicemailUrl"));
        mHasAttachments = cursor.getInt(cursor.getColumnIndex("hasAttachments")) == 1;
        // Set by whether the cursor has an "isUnsent" column at all, not by its value, so every
        // row of such a cursor counts as unsent.
        mUnsent = cursor.getColumnIndex("isUnsent") != -1;
    }

    public boolean isUnsent() {
        return this.mUnsent;
    }

    public String getThreadId() {
        return mThreadId;
    }

    /**
     * Builds the API representation of the message from the fields read out of the row.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("deleted", mIsDeleted);
            json.put("direction", mDirection);
            json.put("id", mId);
            json.put("modified_at", ISO8601.fromDate(mModifiedAt));
            json.put("resource_uri", "api/v1/messages/" + getId());
            // Android's JSONObject drops the key when the value put is null, so a missing
            // scheduled or sent date leaves that key out rather than writing null.
            json.put("scheduled_at", mScheduledAt == null ? null : ISO8601.fromDate(mScheduledAt));
            json.put("sent", mSent != null ? ISO8601.fromDate(mSent) : null);
            json.put("shortlink", mShortlink);
            json.put("text", mText);
            json.put("unread", mIsUnread);
            json.put("thread_id", mThreadId);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public void save(Context context, Callback<JsonObject> callback) {
    }

    @Override
    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    /**
     * Gives the modified time, not the sent time.
     */
    public Date getDate() {
        return mModifiedAt;
    }

    /**
     * Flags are checked in a fixed order, so a row with both isVoicemail and isMissedCall set
     * reports VOICEMAIL.
     */
    public int getType() {
        if (mIsVoicemail) return VOICEMAIL;
        if (mIsPlacedCall) return PLACED_CALL;
        if (mIsMissedCall) return MISSED_CALL;
        if (mIsReceivedCall) return RECEIVED_CALL;
        return TEXT;
    }

    public int getCallDuration() {
        return mCallDuration;
    }

    public String getVoicemailUrl() {
        return mVoicemailUrl;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAttachmentsCursor(Context context) {
        Cursor cursor;
        try {
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            // Aliasing id to _id gives the cursor the _id column that CursorAdapter needs; LIMIT 1
            // means at most one attachment row is returned.
            cursor = database.rawQuery("" +
                    "SELECT id as _id, * " +
                    "FROM attachments " +
                    "WHERE message_id = ? " +
                    "LIMIT 1", new String[] { mId });
        } catch (SQLiteException e) {
            // On a database error an empty cursor with only an _id column comes back, so callers
            // get a cursor rather than an exception.
            cursor = new MatrixCursor(new String[] { "_id" });
        }
        return cursor;
    }

    public boolean isInbound() {
        // Direction "to" counts as inbound; hasSent uses the same rule the other way.
        return mDirection.equals("to");
    }

    public boolean isUnread() {
        return mIsUnread;
    }


    /**
     * Unsent messages are judged by the placeholder attachment; stored messages by the flag saved
     * at insert time.
     */
    public boolean hasAttachments() {
        if (isUnsent()) {
            return mFakeAttachment != null;
        } else {
            return mHasAttachments;
        }
    }

    public Attachment getFakeAttachment() {
        return mFakeAttachment;
    }

    public void setFakeAttachment(Attachment attachment) {
        mFakeAttachment = attachment;
    }

    @Override
    public void delete(final Context context, final Callback<JsonObject> callback) {
        // Local state changes only after the server confirms the delete; on failure the row is
        // left as it was.
        torneTorApiService.deleteMessage(getId(), new Callback<JsonObject>() {
            @Override public void success(JsonObject object, Response response) {
                mIsDeleted = true;
                // Rewrites the stored row from getJson with update set, so the deleted flag
                // reaches the database.
                insert(context, true, getJson());
                callback.success(object, response);
            }
            @Override public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Blocking call: getMessagesForThread returns its result directly, so this must run off the
     * main thread.
     */
    public static JSONObject fetch(Context context, String threadId, TorneTorApiService torneTorApiService) {
        JSONObject json;
        try {
            json = AndroidUtils.gsonToJson(torneTorApiService.getMessagesForThread(threadId, true));
        } catch (RetrofitError e) {
            Logger.getInstance().logW(TAG, "Failed to fetch thread messages: " + e.getMessage());
            // A network failure yields an empty object, so callers see no "objects" key.
            return new JSONObject();
        }
        try {
            JSONArray objects = json.getJSONArray("objects");
            for (int i = 0; i < objects.length(); i++) {
                JSONObject message = objects.getJSONObject(i);
                // Each message is stamped with the requested thread id before storing, so the row
                // links to that thread.
                message.put("thread_id", threadId);
                insert(context, true, message);
            }
        } catch (JSONException e) {}
        return json;
    }

    public static boolean hasSent(Context context) {
        Cursor cursor = null;
        try {
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            // Counts every stored message whose direction is not "to"; rows with a NULL direction
            // are not counted, because SQL compares NULL as unknown.
            cursor = database.rawQuery("" +
                    "SELECT count(*) FROM messages " +
                    "WHERE direction != 'to'", new String[]{});
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                cursor.close();
            } else {
                return cursor.getInt(0) > 0;
            }
        } catch (SQLiteException e) {
            // no-op
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reached when the query fails or gives no row; treated as nothing sent.
        return false;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void markAsRead() {
        // Cleared before getJson is called, so the update sent to the server carries unread false.
        mIsUnread = false;
        try {
            JSONObject updatedData = torneTorApiService.updateMessage(mId, AndroidUtils.jsonToGson(getJson()));
            // Blocking call; the server's reply, not the local object, is written back to the row.
            insert(mContext, true, updatedData);
        } catch (RetrofitError e) {
            // On failure the in-memory flag stays cleared but the stored row is unchanged.
            logger.logW(TAG, "Failed to mark message as read: " + e.getMessage());
        }
    }

    public static void send(final Context context, final String messageTo, String subject, String messageBody, JSONArray attachmentsToSend, final Callback<JsonObject> callback, TorneTorApiService torneTorApiService) {
        // Subject and body are joined by a newline, e.g. "Hi" and "there" give "Hi\nthere".
        String messageText = subject + "\n" + messageBody;

        // Recipients are comma separated, e.g. "contact:local-7,group:3" gives two entries, each
        // trimmed when tested.
        final String[] contacts = messageTo.split(",");

        // One count per entry; every branch below counts down exactly once, so the wait ends once
        // each entry has been dealt with.
        final CountDownLatch signal = new CountDownLatch(contacts.length);
        // Recipients with a "local-" contact id are converted to real ids
        // through the API.
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].trim().startsWith("contact:local-")) {
                try {
                    final int idx = i;
                    // The part after the colon, e.g. "local-7", is what gets converted.
                    Contact.convertLocalToReal(context, contacts[i].trim().split(":")[1], new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject result, Response response) {
                            // Update the local contact object
                            contacts[idx] = "contact:" + result.get("id").getAsString();
                            signal.countDown();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the entry keeps its "contact:local-" form and is sent as
                            // it is.
                            signal.countDown();
                        }
                    }, torneTorApiService);
                } catch (NoSuchRecordError e) {
                    Logger.getInstance().handleException(TAG, e);
                    signal.countDown();
                }
            } else {
                signal.countDown();
            }

        }

        // The message goes out once every conversion has answered. The wait runs off the calling
        // thread, whose looper delivers those answers.
        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    signal.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still posts, with whatever conversions have
                    // finished.
                    java.lang.Thread.currentThread().interrupt();
                }
                // Runs on the background thread, so post and the API callback it registers start
                // there.
                post(context, contacts, messageText, attachmentsToSend, callback, torneTorApiService);
            }
        }).start();
    }

    private static void post(final Context context, String[] contacts, String messageText, JSONArray attachmentsToSend, final Callback<JsonObject> callback, TorneTorApiService torneTorApiService) {
        // Entries are joined and split again on commas below, so each recipient is handled by its
        // prefix.
        String recipients = TextUtils.join(",", contacts);


        JSONObject jsonData = new JSONObject();
        try {
            // Convert recipients to contacts / groups
            JSONArray contactIds = new JSONArray();
            JSONArray groupIds = new JSONArray();
            // "contact:" and "group:" entries keep only the text between the first and second
            // colon; e.g. "group:12" adds "12" to the groups.
            for (String recipient : recipients.split(",")) {
                recipient = recipient.trim();
                // Plain phone numbers go into the contacts list in normalized form; an entry
                // matching none of the three cases is dropped.
                if (recipient.startsWith("contact:"))
                    contactIds.put(recipient.split(":")[1]);
                else if (recipient.startsWith("group:"))
                    groupIds.put(recipient.split(":")[1]);
                else if (PhoneNumberUtils.isValidPhoneNumber(recipient))
                    contactIds.put(PhoneNumberUtils.normalize(recipient));
            }

            if (attachmentsToSend != null) {
                jsonData.put("attachments", attachmentsToSend);
            }
            jsonData.put("contacts", contactIds);
            jsonData.put("groups", groupIds);
            jsonData.put("text", messageText);
            // A null value removes the key, so the request carries no thread_id.
            jsonData.put("thread_id", null);
        } catch (JSONException e) {
            // The error is only logged; the request below still goes out with whatever was built.
            Logger.getInstance().logI(TAG, e.toString());
        }

        torneTorApiService.createMessage(AndroidUtils.jsonToGson(jsonData), new Callback<JsonObject>() {
            @Override public void success(JsonObject object, Response response) {
                if (object.has("id")) {
                    // Copies modified_at into sent so the stored row of the new message has a sent
                    // time.
                    object.add("sent", object.get("modified_at"));
                    // Stored without the update flag, as a new row.
                    Message.insert(context, false, AndroidUtils.gsonToJson(object));
                }
                // The caller's callback runs whether or not the reply had an id.
                callback.success(object, response);
            }
            @Override public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Each type check compares the same string, so at most one call flag is 1, and a missing type
     * leaves all four at 0.
     */
    public static void insert(Context context, boolean update, JSONObject jsonData) {
        int isMissedCall = jsonData.optString("type", "").equals("voicecall-missed") ? 1 : 0;
        int isPlacedCall = jsonData.optString("type", "").equals("voicecall-out") ? 1 : 0;
        int isVoicemail = jsonData.optString("type", "").equals("voicecall-voicemail") ? 1 : 0;
        int isReceivedCall = jsonData.optString("type", "").equals("voicecall-in") ? 1 : 0;

        String text = jsonData.optString("text", "");
        String voicemailUrl = "";
        int callDuration = 0;
        String transcriptStatus = "";
        String transcription = "";

        Matcher matcher;
        matcher = Message.VOICEMAIL_URL.matcher(text);
        if (matcher.find()) {
            voicemailUrl = matcher.group(1);
        }
        matcher = Message.CALL_DURATION.matcher(text);
        if (matcher.find()) {
            try {
                // e.g. "Call lasted 42 seconds" gives 42; a message with no match keeps 0.
                callDuration = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // the match may contain no digits, e.g. "hundred seconds"
                callDuration = 0;
            }
        }
        matcher = Message.VOICEMAIL_TRANSCRIPTION.matcher(text);
        if (matcher.find()) {
            transcriptStatus = matcher.group(1);
            transcription = matcher.group(2);
        }

        // Voicemail text is replaced by the transcript or a status message; an unknown or missing
        // status gives empty text, and other types keep the text as received.
        if (isVoicemail == 1) {
            if (transcriptStatus.equals("transcribed")) {
                text = transcription;
            } else if (transcriptStatus.equals("processing") || transcriptStatus.equals("new")) {
                text = "Transcribing... This can take up to 10 minutes.";
            } else if (transcriptStatus.equals("failed") || transcriptStatus.equals("blank") || transcriptStatus.equals("unsupported")) {
                text = "Unable to transcribe.";
            } else {
                text = "";
            }
        }

        String messageId;
        // A "message_id" field is preferred over "id", so payloads carrying both are stored under
        // message_id.
        if (jsonData.has("message_id")) {
            messageId = jsonData.optString("message_id");
        } else {
            messageId = jsonData.optString("id");
        }
        JSONArray attachmentsJson;
        try {
            // A missing or non-array attachments field becomes an empty array, which stores
            // hasAttachments as 0.
            attachmentsJson = jsonData.getJSONArray("attachments");
        } catch (JSONException e) {
            attachmentsJson = new JSONArray();
        }
        // Attachment rows are written before the message row, keyed by the same message id.
        Attachment.insertAttachments(context, attachmentsJson, messageId, update);
        // messageHeight is reset to 0.0 on every write of the row.
        insert(context, "messages", update,
                new Insertion("id", messageId),
                Insertion.getString("thread_id", jsonData),
                Insertion.getBoolean("deleted", jsonData),
                Insertion.getBoolean("unread", jsonData),
                new Insertion("isMissedCall", isMissedCall),
                new Insertion("isPlacedCall", isPlacedCall),
                new Insertion("isVoicemail", isVoicemail),
                new Insertion("isReceivedCall", isReceivedCall),
                new Insertion("messageHeight", 0.0),
                Insertion.getDate("sent", jsonData),
                Insertion.getDate("scheduled_at", jsonData),
                Insertion.getDate("modified_at", jsonData),
                Insertion.getString("direction", jsonData),
                Insertion.getString("shortlink", jsonData),
                new Insertion("text", text),
                new Insertion("callDuration", callDuration),
                new Insertion("voicemailUrl", voicemailUrl),
                new Insertion("transcriptionStatus", transcriptStatus),
                new Insertion("hasAttachments", attachmentsJson.length() > 0 ? 1 : 0)
        );
    }
}
