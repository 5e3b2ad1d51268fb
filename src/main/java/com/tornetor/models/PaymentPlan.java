/*
 * Holds one billing plan row from the local plans table and turns its limits into display strings
 * and a per-month price. The static insert reads a plan JSON object and passes its values to the
 * base model's insert helper, and getPlanById and getAll read rows back. The cursor constructor
 * copies the plan's columns into fields, so an instance stays usable after its cursor is closed.
 * Limits use -1 for unlimited, and several feature lines treat 0 as not included. save and delete
 * do nothing, so in this class local rows change only through insert.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;

public class PaymentPlan extends BaseModel
{
	public static final String TAG = "PaymentPlan";

	// Plan types
	public static final int CONSUMABLE = 1;
	public static final int MONTHLY = 2;
	public static final int YEARLY = 3;

	public static final int SUSPENDED = 11;
	public static final int TRIAL_COMPLETE = 15;
	public static final int INCOMPLETE_REGISTRATION = 100;
	public static final int TRIAL = 110;

	private String mId;
	private boolean mIsActive;
	private int mPlanTypeId;
	private String mName;
	private String mStripeId;
	/**
	 * Stored as a whole number; getMonthlyPrice divides it by 100 for plan type 2 and by 1200 for
	 * any other type.
	 */
	private int mCost;
	private int mMaxUsers;
	private int mMaxMessages;
	private int mMaxApiRequests;
	private int mMaxVoiceMinutes;
	private int mMaxSmsRecipients;
	private int mMaxS2SRecipients;
	private boolean mHasShortcodeKeywords;
	private int mMaxConferenceLines;
	private int mMaxConferenceParticipants;
	private boolean mHasAutoAttendant;
	private int mMaxPremiumVmTranscriptions;
	private boolean mHasMarketingLines;
	private int mMaxBasicVmTranscriptions;
	private boolean mHasDataExport;
	private boolean mHasTraining;
	private boolean mHasChatSupport;
	private boolean mHasPhoneSupport;
	private String mDescription;
	private boolean mIsHidden;

	/**
	 * Reads the cursor's current row, so the caller must position it first. An integer flag is
	 * true only when it is exactly 1; 0 or any other value gives false.
	 */
	public PaymentPlan(Cursor cursor, Context appContext)
	{
		super(appContext);

		mId = cursor.getString (cursor.getColumnIndex(Columns.ID));
		mIsActive = cursor.getInt (cursor.getColumnIndex(Columns.ACTIVE)) == 1;
		mPlanTypeId = cursor.getInt (cursor.getColumnIndex(Columns.PLAN_TYPE));
		mName = cursor.getString (cursor.getColumnIndex(Columns.NAME));
		mStripeId = cursor.getString (cursor.getColumnIndex(Columns.STRIPE_ID));
		mCost = cursor.getInt (cursor.getColumnIndex(Columns.COST));
		mMaxUsers = cursor.getInt (cursor.getColumnIndex(Columns.MAX_USERS));
		mMaxMessages = cursor.getInt (cursor.getColumnIndex(Columns.MAX_MESSAGES));
		mMaxApiRequests = cursor.getInt (cursor.getColumnIndex(Columns.MAX_API_REQUESTS));
		mMaxVoiceMinutes = cursor.getInt (cursor.getColumnIndex(Columns.MAX_VOICE_MINUTES));
		mMaxSmsRecipients = cursor.getInt (cursor.getColumnIndex(Columns.MAX_SMS_RECIPIENTS));
		mMaxS2SRecipients = cursor.getInt (cursor.getColumnIndex(Columns.MAX_S2S_RECIPIENTS));
		mHasShortcodeKeywords = cursor.getInt (cursor.getColumnIndex(Columns.HAS_SHORTCODE_KEYWORDS)) == 1;
		mMaxConferenceLines = cursor.getInt (cursor.getColumnIndex(Columns.MAX_CONFERENCE_LINES));
		mMaxConferenceParticipants = cursor.getInt (cursor.getColumnIndex(Columns.MAX_CONFERENCE_PARTICIPANTS));
		mHasAutoAttendant = cursor.getInt (cursor.getColumnIndex(Columns.HAS_AUTO_ATTENDANT)) == 1;
		mMaxPremiumVmTranscriptions = cursor.getInt (cursor.getColumnIndex(Columns.MAX_PREMIUM_VM_TRANSCRIPTIONS));
		mHasMarketingLines = cursor.getInt (cursor.getColumnIndex(Columns.HAS_MARKETING_LINES)) == 1;
		mMaxBasicVmTranscriptions = cursor.getInt (cursor.getColumnIndex(Columns.MAX_BASIC_VM_TRANSCRIPTIONS));
		mHasDataExport = cursor.getInt (cursor.getColumnIndex(Columns.HAS_DATA_EXPORT)) == 1;
		mHasTraining = cursor.getInt (cursor.getColumnIndex(Columns.HAS_TRAINING)) == 1;
		mHasChatSupport = cursor.getInt (cursor.getColumnIndex(Columns.HAS_CHAT_SUPPORT)) == 1;
		mHasPhoneSupport = cursor.getInt (cursor.getColumnIndex(Columns.HAS_PHONE_SUPPORT)) == 1;
		mDescription = cursor.getString (cursor.getColumnIndex(Columns.DESCRIPTION));
		mIsHidden = cursor.getInt (cursor.getColumnIndex(Columns.IS_HIDDEN)) == 1;
	}

	@Override
	public String getId() { return mId; }

	public boolean isActive() { return mIsActive; }

	public int getPlanType() { return mPlanTypeId; }

	public String getName() { return mName; }

	public String getStripeId() { return mStripeId; }

	public int getCost() { return mCost; }

	public int getMaxUsers() { return mMaxUsers; }

	public int getMaxMessages() { return mMaxMessages; }

	public int getMaxApiRequests() { return mMaxApiRequests; }

	public int getMaxVoiceMinutes() { return mMaxVoiceMinutes; }

	public int getMaxSmsRecipients() { return mMaxSmsRecipients; }

	public int getMaxS2SRecipients() { return mMaxS2SRecipients; }

	public boolean hasShortcodeKeywords() { return mHasShortcodeKeywords; }

	public int getMaxConferenceLines() { return mMaxConferenceLines; }

	public int getMaxConferenceParticipants() { return mMaxConferenceParticipants; }

	public boolean hasAutoAttendant() { return mHasAutoAttendant; }

	public int getMaxPremiumVmTranscriptions() { return mMaxPremiumVmTranscriptions; }

	public boolean hasMarketingLines() { return mHasMarketingLines; }

	public int getMaxBasicVmTranscriptions() { return mMaxBasicVmTranscriptions; }

	public boolean hasDataExport() { return mHasDataExport; }

	public boolean hasTraining() { return mHasTraining; }

	public boolean hasChatSupport() { return mHasChatSupport; }

	public boolean hasPhoneSupport() { return mHasPhoneSupport; }

	public String getDescription() { return mDescription; }

	public boolean isHidden() { return mIsHidden; }

	/**
	 * Builds the feature list in a fixed display order from string resources. A limit of -1 prints
	 * the unlimited text. Conference lines, voicemail transcription and API requests are left out
	 * when their limit is 0, and the other lines always appear. Example: 300 voice minutes, -1
	 * messages and 0 conference lines give a minutes line with 300, a texts line with the
	 * unlimited text, and no conference line.
	 */
	public String[] getFeatures(Context context)
	{
		ArrayList<String> features = new ArrayList<String>();

		features.add (mMaxVoiceMinutes == -1 ?
			context.getString (R.string.feature_list_minutes_unlimited) :
			String.format (context.getString (R.string.feature_list_minutes), mMaxVoiceMinutes));

		features.add (String.format (context.getString (R.string.feature_list_texts),
						mMaxMessages == -1 ? context.getString (R.string.feature_list_unlimited) : String.valueOf (mMaxMessages)));

		// Exactly one line uses a singular string with no number; -1 or any other nonzero count
		// goes into the plural format.
		if (mMaxConferenceLines != 0)
		{
			String line;
			if (mMaxConferenceLines == 1)
				line = context.getString (R.string.feature_list_conference_line);
			else
				line = String.format (context.getString (R.string.feature_list_conference_lines),
							mMaxConferenceLines == -1 ? context.getString (R.string.feature_list_unlimited) : String.valueOf (mMaxConferenceLines));

			features.add (line);
		}

		features.add (context.getString (R.string.feature_list_attachments));
		features.add (context.getString (R.string.feature_list_call_transfer));

		if (mHasAutoAttendant)
			features.add (context.getString (R.string.feature_list_auto_attendant));

		// Premium takes precedence, so a plan with both premium and basic transcriptions lists
		// only premium.
		if (mMaxPremiumVmTranscriptions != 0)
			features.add (context.getString (R.string.feature_list_premium_vm));

		else if (mMaxBasicVmTranscriptions != 0)
			features.add (context.getString (R.string.feature_list_basic_vm));

		features.add (context.getString (R.string.feature_list_email_notifications));
		features.add (context.getString (R.string.feature_list_analytics));

		features.add (String.format (context.getString (R.string.feature_list_max_s2s),
						mMaxS2SRecipients == -1 ? context.getString (R.string.feature_list_unlimited) : String.valueOf (mMaxS2SRecipients)));

		features.add (String.format (context.getString (R.string.feature_list_max_sms),
						mMaxSmsRecipients == -1 ? context.getString (R.string.feature_list_unlimited) : String.valueOf (mMaxSmsRecipients)));

		features.add (String.format (context.getString (R.string.feature_list_max_users),
					  mMaxUsers == -1 ? context.getString (R.string.feature_list_unlimited) : String.valueOf (mMaxUsers)));

		// The support figure is 45 divided by the monthly price, rounded up. A plan of type 2
		// costing 1500 has price 15.0, giving 3; a yearly plan costing 12000 has price 10.0,
		// giving ceil(4.5) = 5.
		features.add (String.format (context.getString (R.string.feature_list_support), (int) Math.ceil (45f / getMonthlyPrice())));

		if (mMaxApiRequests != 0)
			features.add (context.getString (R.string.feature_list_api_requests));

		return features.toArray (new String[features.size()]);
	}

	/**
	 * Plan type 2 (the MONTHLY value) divides cost by 100, so 1500 gives 15.0. Any other type
	 * divides by 1200, spreading the cost over twelve months, so 12000 gives 10.0.
	 */
	public float getMonthlyPrice()
	{
		return mPlanTypeId == 2 ? (float) mCost / (float) 100 : (float) mCost / (float) 1200;
	}


	/**
	 * Plans are not saved or deleted through this model; both overrides have empty bodies.
	 */
	@Override
	public void save (Context appContext, Callback callback) { }

	@Override
	public void delete(Context appContext, Callback callback) { }

	/**
	 * 	Static get queries for PaymentPlan.  All of these methods are blocking.
	 */

	public static PaymentPlan getPlanById(Context context, String id) throws NoSuchRecordError
	{
		// Returns the plan, throws NoSuchRecordError unless exactly one row matches, or logs a
		// SQLiteException and returns null. The cursor is closed in finally on every path, which
		// is fine because the constructor has already copied the row.
		Cursor cursor = null;

		try
		{
		     cursor = DatabaseHelper.getInstance(context).rawQuery ("SELECT " + "*" + " FROM " + TABLE
					 + " WHERE " + Columns.ID + "=?" + " ORDER BY " + Columns.COST + " ASC", new String[] { String.valueOf (id) } );

			// Zero matches and duplicate ids both land here.
			if (cursor.getCount() != 1)
                throw new NoSuchRecordError(TAG, id);
			else
			{
				// getCount does not position the cursor, so it has to be moved to the first row
				// before the constructor reads its columns.
				cursor.moveToFirst();
				return new PaymentPlan (cursor, context);
			}
		}
		catch (SQLiteException e)
		{
			Logger.getInstance().logE(TAG,e.toString());
		}
		finally
		{
			if (cursor != null)
	    		cursor.close();
		}

        // Reached only after a SQLiteException was logged.
        return null;
	}


	/**
	 * Returns an open cursor over the visible plans of one type, cheapest first, and the caller
	 * must close it. planTypeId is joined into the SQL as an int, while the hidden flag is bound
	 * as "0".
	 */
	public static Cursor getAll(Context context, int planTypeId)
	{
		Cursor cursor = null;

		try
		{
		     cursor = DatabaseHelper.getInstance(context).rawQuery ("SELECT " + "*" + " FROM " + TABLE
					 + " WHERE " + Columns.PLAN_TYPE + "=" + planTypeId + " AND " + Columns.IS_HIDDEN + "=?"
					 + " ORDER BY " + Columns.COST + " ASC", new String[] { "0" } );
		}
		catch (SQLiteException e)
		{
			// TODO: Handle!
			Logger.getInstance().logE (TAG, e.toString());
			// On failure the caller still gets a non-null cursor, one with no rows and no columns.
			cursor = new MatrixCursor (new String[] {});
		}

		return cursor;
	}


	/**
	 * 	Static insert queries for PaymentPlan.  All of these methods are blocking.
	 */
	public static void insert(Context context, boolean force, JSONObject plan)
	{
		// optString gives an empty string for a missing key, and a JSON null comes back as the
		// text "null"; both are passed on as an empty description.
		String description = plan.optString (Columns.DESCRIPTION);
		if (description == null || description.equals ("null"))
			description = "";

		// Every value is read from the JSON under its column name. createdTs and modifiedTs are
		// passed to insert even though the cursor constructor never reads them.
		insert(context, TABLE, force, Insertion.getString (Columns.ID, plan),
								 Insertion.getBoolean (Columns.ACTIVE, plan),
								 Insertion.getInt (Columns.PLAN_TYPE, plan),
								 Insertion.getString (Columns.NAME, plan),
								 Insertion.getString (Columns.STRIPE_ID, plan),
								 Insertion.getInt (Columns.COST, plan),
								 Insertion.getInt (Columns.MAX_USERS, plan),
								 Insertion.getInt (Columns.MAX_MESSAGES, plan),
								 Insertion.getInt (Columns.MAX_API_REQUESTS, plan),
								 Insertion.getInt (Columns.MAX_VOICE_MINUTES, plan),
								 Insertion.getInt (Columns.MAX_SMS_RECIPIENTS, plan),
								 Insertion.getInt (Columns.MAX_S2S_RECIPIENTS, plan),
								 Insertion.getBoolean (Columns.HAS_SHORTCODE_KEYWORDS, plan),
								 Insertion.getInt (Columns.MAX_CONFERENCE_LINES, plan),
								 Insertion.getInt (Columns.MAX_CONFERENCE_PARTICIPANTS, plan),
								 Insertion.getBoolean (Columns.HAS_AUTO_ATTENDANT, plan),
								 Insertion.getInt (Columns.MAX_PREMIUM_VM_TRANSCRIPTIONS, plan),
								 Insertion.getBoolean (Columns.HAS_MARKETING_LINES, plan),
								 Insertion.getInt (Columns.MAX_BASIC_VM_TRANSCRIPTIONS, plan),
								 Insertion.getBoolean (Columns.HAS_DATA_EXPORT, plan),
								 Insertion.getBoolean (Columns.HAS_TRAINING, plan),
								 Insertion.getBoolean (Columns.HAS_CHAT_SUPPORT, plan),
								 Insertion.getBoolean (Columns.HAS_PHONE_SUPPORT, plan),
								 Insertion.getDate (Columns.CREATED_TS, plan),
								 Insertion.getDate (Columns.MODIFIED_TS, plan),
								 Insertion.getBoolean (Columns.IS_HIDDEN, plan),
								 new Insertion (Columns.DESCRIPTION, description));
	}

	/**
	 * 	Database table
	 */
	public static final String TABLE = "plans";

	/**
	 * Each name serves as both a plans table column read by the constructor and a JSON key read by
	 * insert, so it has to match both.
	 */
	public static abstract class Columns
	{
		public static final String ID = "id";
		public static final String ACTIVE = "active";
		public static final String PLAN_TYPE = "planTypeId";
		public static final String NAME = "name";
		public static final String STRIPE_ID = "stripeId";
		public static final String COST = "cost";
		public static final String MAX_USERS = "maxUsers";
		public static final String MAX_MESSAGES = "maxMessages";
		public static final String MAX_API_REQUESTS = "maxApiRequests";
		public static final String MAX_VOICE_MINUTES = "maxVoiceMinutes";
		public static final String MAX_SMS_RECIPIENTS = "maxSmsRecipients";
		public static final String MAX_S2S_RECIPIENTS = "maxS2sRecipients";
		public static final String HAS_SHORTCODE_KEYWORDS = "shortcodeKeywords";
		public static final String MAX_CONFERENCE_LINES = "maxConferenceLines";
		public static final String MAX_CONFERENCE_PARTICIPANTS = "maxConferenceParticipants";
		public static final String HAS_AUTO_ATTENDANT = "autoAttendant";
		public static final String MAX_PREMIUM_VM_TRANSCRIPTIONS = "maxPremiumVmTranscriptions";
		public static final String HAS_MARKETING_LINES = "marketingLines";
		public static final String MAX_BASIC_VM_TRANSCRIPTIONS = "maxBasicVmTranscriptions";
		public static final String HAS_DATA_EXPORT = "dataExport";
		public static final String HAS_TRAINING = "training";
		public static final String HAS_CHAT_SUPPORT = "chatSupport";
		public static final String HAS_PHONE_SUPPORT = "phoneSupport";
		public static final String CREATED_TS = "createdTs";
		public static final String MODIFIED_TS = "modifiedTs";
		public static final String IS_HIDDEN = "hidden";
		public static final String DESCRIPTION = "description";
	}
}
