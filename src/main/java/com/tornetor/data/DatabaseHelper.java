/*
 * Opens one SQLite database per signed-in user and keeps its schema current through an ordered
 * list of migrations. getInstance hands out a single shared helper and replaces it, closing the
 * old database, whenever the session's user id no longer matches the one that helper was built
 * for. Building a helper injects its logger and then opens the writable database, which makes
 * SQLiteOpenHelper call onCreate, onUpgrade or onDowngrade. Those step through MIGRATIONS one
 * version at a time and run each entry's up or down SQL, after which callers work through
 * rawQuery, rawExecute and delete on that open database.
 */
package com.tornetor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.UserSession;

import javax.inject.Inject;

/**
 * A helper built while the session has no user id never opens a database, so its rawQuery and
 * rawExecute throw SQLiteException until getInstance builds a new helper for a real user.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Also used as the log tag by the nested Migration class when a single statement fails.
	 */
	public static final String TAG = "DatabaseHelper";
	/**
	 * The one shared helper, bound to a single user id; getInstance replaces it when the session
	 * user changes, and clear sets it back to null.
	 */
	private static DatabaseHelper instance;
	/**
	 * Kept so that onUpgrade and onDowngrade can hand it to each Migration, which uses it to reach
	 * the application component and its logger.
	 */
	private Context mContext;
	/**
	 * Stays null when the helper was built without a user id; otherwise it is the connection
	 * opened in the constructor and closed by close.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * The user id this helper's database file belongs to; getInstance compares it with the current
	 * session to decide whether the helper is still valid.
	 */
	private String mName;

    /**
     * Used by onCreate, onUpgrade and onDowngrade, which run inside getWritableDatabase in the
     * constructor, so injection has to happen before that call.
     */
    @Inject
    Logger logger;

    @Inject
    UserSession userSession;

	/**
	 * Synchronized on the class so two threads cannot both see a stale or missing helper and each
	 * build their own. TextUtils.equals treats two nulls as equal, so a helper with no user stays
	 * in place while the session also has none. Example: the session user changes from "42" to
	 * "7"; the helper for "tornetor42" is closed and a new one opens "tornetor7". On a change from
	 * "42" to null, the new helper opens nothing.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		// Swaps any other Context for the application context, so the long-lived shared helper
		// does not hold on to an Activity or Service.
		if (!(context instanceof Application)) {
			context = context.getApplicationContext();
		}

		// Assumes the application context is this app's Application subclass; any other context
		// fails this cast with ClassCastException.
		String userId = ((Application) context.getApplicationContext()).getSession().getUserId();
		if (instance == null) {
			instance = new DatabaseHelper(context);
		} else if (!TextUtils.equals(userId, instance.mName)) {
			// Closes the previous user's database and drops the old helper before the next user's
			// file is opened.
			instance.clear();
			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	private static final String NAME = "tornetor";
	/**
	 * Private so that every helper comes from getInstance. With a null user id, string
	 * concatenation names the file "tornetornull", but no database is opened because mName is
	 * null.
	 */
	private DatabaseHelper(Context context) {
		// The file name carries the user id, so each user has a separate database file. For
		// example, user id "42" opens "tornetor42".
		super(context, NAME + ((Application) context.getApplicationContext()).getSession().getUserId(), null, VERSION);

        // Read again from the session rather than passed in, so it matches the value used for the
        // file name just above.
        String userId = ((Application) context.getApplicationContext()).getSession().getUserId();

        ((Application)context.getApplicationContext()).getComponent().inject(this);

		// mName and mContext must be set before getWritableDatabase, because the migration
		// callbacks it triggers read mContext.
		mName = userId;
		mContext = context;

		if (mName != null) {
			// Opens or creates the file and, when its stored version differs from VERSION, runs
			// onCreate, onUpgrade or onDowngrade before returning.
			mDatabase = getWritableDatabase();
		}
	}

	/**
	 * One schema step: up turns version v-1 into v, and down turns v back into v-1. Each array is
	 * a list of separate SQL statements, because execSQL runs only one statement per call.
	 */
	public static class Migration {
		public String[] up;
		public String[] down;

		public Migration(String[] up, String[] down) {
			this.up = up;
			this.down = down;
		}

		/**
		 * Runs every up statement in order. A statement that throws SQLiteException is logged and
		 * skipped, and the rest still run, so a failed step can leave the schema partly changed
		 * while the database version still advances.
		 */
		public void upgrade(Context context, SQLiteDatabase db, int oldVersion,
				int newVersion) {

            // Fetched from the application component because this static nested class has no
            // access to the outer helper's injected logger.
            Logger logger = ((Application) context.getApplicationContext()).getComponent().logger();
			for (String command : up) {
				try {
					db.execSQL(command);
				} catch (SQLiteException e) {
					logger.handleExceptionE(TAG, e);
				}
			}
		}

		/**
		 * Same as upgrade but for the down statements; each failure is logged and the remaining
		 * statements still run.
		 */
		public void downgrade(Context context, SQLiteDatabase db,
				int oldVersion, int newVersion) {
            Logger logger = ((Application) context.getApplicationContext()).getComponent().logger();
			for (String command : down) {
				try {
					db.execSQL(command);
				} catch (SQLiteException e) {
					logger.handleExceptionE(TAG, e);
				}
			}
		}
	}

	/**
	 * Entry i brings the schema to version i+1, so version 1 is an empty no-op and version 2
	 * creates the core tables. Down scripts that must remove a column drop the whole table and
	 * recreate it with the previous columns, so any rows in that table are lost. ON CONFLICT
	 * REPLACE makes an insert that matches an existing unique key overwrite that row, while
	 * contact_groups uses IGNORE, so a duplicate contact and group pair is silently skipped. New
	 * steps must be appended at the end, since their position is their version number.
	 */
	private static Migration[] MIGRATIONS = new Migration[] {
			// 1
			new Migration(
					// up
					new String[] {},
					// down
					new String[] {}),
			// 2
			new Migration(
					// up
					new String[] {
							"CREATE TABLE contacts ("
							+ "id TEXT PRIMARY KEY NOT NULL,"
							+ "date_created DATETIME NOT NULL,"
							+ "date_modified DATETIME NOT NULL,"
							+ "deleted INTEGER NOT NULL DEFAULT 0,"
							+ "blocked INTEGER NOT NULL DEFAULT 0,"
							+ "name VARCHAR(128) NOT NULL collate nocase,"
							+ "number VARCHAR(32) NOT NULL,"
							+ "keyword VARCHAR(128) NOT NULL UNIQUE,"
							+ "extra_info TEXT DEFAULT '',"
							+ "is_owned INTEGER NOT NULL DEFAULT 1,"
							+ "screened INTEGER NOT NULL DEFAULT 0,"
							+ "UNIQUE(id, number) ON CONFLICT REPLACE);",
							"CREATE INDEX IF NOT EXISTS "
									+ "contacts_id_idx ON contacts(id);",
							"CREATE INDEX IF NOT EXISTS "
									+ "contacts_deleted_idx ON contacts(deleted);",
							"CREATE INDEX IF NOT EXISTS "
									+ "contacts_name_idx ON contacts(name collate nocase);",
							"CREATE INDEX IF NOT EXISTS "
									+ "contacts_number_idx ON contacts(number);",
							"CREATE INDEX IF NOT EXISTS "
									+ "contacts_keyword_idx ON contacts(keyword);",
							"CREATE TABLE groups ("
							+ "id TEXT PRIMARY KEY,"
							+ "date_created DATETIME NOT NULL,"
							+ "date_modified DATETIME NOT NULL,"
							+ "deleted INTEGER NOT NULL DEFAULT 0,"
							+ "name VARCHAR(128) NOT NULL collate nocase,"
							+ "slug VARCHAR(128) NOT NULL,"
							+ "size INTEGER,"
							+ "text_to_subscribe INTEGER NOT NULL DEFAULT 0,"
							+ "is_shared INTEGER NOT NULL DEFAULT 0,"
							+ "share_invite_count INTEGER NOT NULL DEFAULT 0,"
							+ "permissions VARCHAR(32) NOT NULL DEFAULT '',"
							+ "UNIQUE(id, slug) ON CONFLICT REPLACE);",
							"CREATE INDEX IF NOT EXISTS "
									+ "groups_id_idx ON groups(id);",
							"CREATE INDEX IF NOT EXISTS "
									+ "groups_deleted_idx ON groups(deleted);",
							"CREATE INDEX IF NOT EXISTS "
									+ "groups_name_idx ON groups(name collate nocase);",
							"CREATE INDEX IF NOT EXISTS "
									+ "groups_slug_idx ON groups(slug);",
							"CREATE TABLE IF NOT EXISTS threads ("
							+ "id VARCHAR(128) NOT NULL PRIMARY KEY,"
							+ "deleted INTEGER NOT NULL DEFAULT 0,"
							+ "unread INTEGER NOT NULL DEFAULT 0,"
							+ "sent DATETIME,"
							+ "scheduled_at DATETIME,"
							+ "created_at DATETIME NOT NULL DEFAULT 0,"
							+ "modified_at DATETIME,"
							+ "direction text,"
							+ "text VARCHAR(1500) NOT NULL,"
							+ "contacts TEXT,"
							+ "groups TEXT,"
							+ "isMissedCall INTEGER NOT NULL DEFAULT 0,"
							+ "isPlacedCall INTEGER NOT NULL DEFAULT 0,"
							+ "isVoicemail INTEGER NOT NULL DEFAULT 0,"
							+ "isReceivedCall INTEGER NOT NULL DEFAULT 0,"
							+ "callDuration INTEGER,"
							+ "voicemailUrl TEXT,"
							+ "transcriptionStatus TEXT,"
							+ "UNIQUE(id) ON CONFLICT REPLACE);",
							"CREATE INDEX IF NOT EXISTS "
									+ "threads_id_idx ON threads(id);",
							"CREATE INDEX IF NOT EXISTS "
									+ "threads_deleted_idx ON threads(deleted);",
							"CREATE INDEX IF NOT EXISTS "
									+ "threads_sent_idx ON threads(sent);",
							"CREATE TABLE IF NOT EXISTS messages ("
									+ "id VARCHAR(128) NOT NULL,"
									+ "thread_id VARCHAR(128) NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "unread INTEGER NOT NULL DEFAULT 0,"
									+ "isMissedCall INTEGER NOT NULL DEFAULT 0,"
									+ "isPlacedCall INTEGER NOT NULL DEFAULT 0,"
									+ "isVoicemail INTEGER NOT NULL DEFAULT 0,"
									+ "isReceivedCall INTEGER NOT NULL DEFAULT 0,"
									+ "messageHeight REAL NOT NULL DEFAULT 0.0,"
									+ "sent DATETIME,"
									+ "scheduled_at DATETIME,"
									+ "modified_at DATETIME,"
									+ "direction TEXT,"
									+ "shortlink TEXT,"
									+ "text VARCHAR(1500) NOT NULL,"
									+ "callDuration INTEGER,"
									+ "voicemailUrl TEXT,"
									+ "transcriptionStatus TEXT,"
									+ "UNIQUE(id, thread_id) ON CONFLICT REPLACE);",
							"CREATE INDEX IF NOT EXISTS messages_id_idx ON messages(id);",
							"CREATE INDEX IF NOT EXISTS messages_thread_id_idx ON messages(thread_id);",
							"CREATE INDEX IF NOT EXISTS messages_deleted_idx ON messages(deleted);",
							"CREATE INDEX IF NOT EXISTS messages_sent_idx ON messages(sent);",
							"CREATE TABLE IF NOT EXISTS local_contacts ("
									+ "id TEXT PRIMARY KEY NOT NULL,"
									+ "date_created DATETIME NOT NULL,"
									+ "date_modified DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "blocked INTEGER NOT NULL DEFAULT 0,"
									+ "name VARCHAR(128) NOT NULL collate nocase,"
									+ "number VARCHAR(32),"
									+ "keyword VARCHAR(128) NOT NULL UNIQUE,"
									+ "extra_info TEXT DEFAULT '',"
									+ "is_owned INTEGER NOT NULL DEFAULT 1,"
									+ "screened INTEGER NOT NULL DEFAULT 0,"
									+ "UNIQUE(id,number) ON CONFLICT REPLACE);",
							"CREATE INDEX IF NOT EXISTS "
									+ "local_contacts_id_idx ON local_contacts(id);",
							"CREATE INDEX IF NOT EXISTS "
									+ "local_contacts_deleted_idx ON local_contacts(deleted);",
							"CREATE INDEX IF NOT EXISTS "
									+ "local_contacts_name_idx ON local_contacts(name collate nocase);",
							"CREATE INDEX IF NOT EXISTS "
									+ "local_contacts_number_idx ON local_contacts(number);",
							"CREATE INDEX IF NOT EXISTS "
									+ "local_contacts_keyword_idx ON local_contacts(keyword);",
							"CREATE TABLE IF NOT EXISTS contact_groups ("
									+ "contact_id TEXT NOT NULL,group_id TEXT NOT NULL,"
									+ "UNIQUE(contact_id, group_id) ON CONFLICT IGNORE);",
							"CREATE INDEX IF NOT EXISTS contact_groups_contact_id_idx ON contact_groups(contact_id);",
							"CREATE INDEX IF NOT EXISTS contact_groups_group_id_idx ON contact_groups(group_id);",
							"CREATE TABLE IF NOT EXISTS enterprise_users ("
									+ "id TEXT NOT NULL,"
									+ "user_id TEXT NOT NULL,"
									+ "name TEXT NOT NULL,"
									+ "tornetor_number TEXT NOT NULL,"
									+ "modifiedTs DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "UNIQUE(id));",
							"CREATE INDEX IF NOT EXISTS enterprise_users_name_idx ON enterprise_users(name);",
							"CREATE INDEX IF NOT EXISTS enterprise_users_modifiedTs_idx ON enterprise_users(modifiedTs);",
							"CREATE INDEX IF NOT EXISTS enterprise_users_tornetor_number_idx ON enterprise_users(tornetor_number);" },
					// down
					new String[] {
							"DROP INDEX IF EXISTS enterprise_users_tornetor_number_idx;",
							"DROP INDEX IF EXISTS enterprise_users_modifiedTs_idx;",
							"DROP INDEX IF EXISTS enterprise_users_name_idx;",
							"DROP TABLE IF EXISTS enterprise_users;",
							"DROP INDEX IF EXISTS contact_groups_group_id_idx;",
							"DROP INDEX IF EXISTS contact_groups_contact_id_idx;",
							"DROP TABLE IF EXISTS contact_groups;",
							"DROP INDEX IF EXISTS local_contacts_keyword_idx;",
							"DROP INDEX IF EXISTS local_contacts_number_idx;",
							"DROP INDEX IF EXISTS local_contacts_name_idx;",
							"DROP INDEX IF EXISTS local_contacts_deleted_idx;",
							"DROP INDEX IF EXISTS local_contacts_id_idx;",
							"DROP TABLE IF EXISTS local_contacts;",
							"DROP INDEX IF EXISTS messages_sent_idx;",
							"DROP INDEX IF EXISTS messages_deleted_idx;",
							"DROP INDEX IF EXISTS messages_thread_id_idx;",
							"DROP INDEX IF EXISTS messages_id_idx;",
							"DROP TABLE IF EXISTS messages;",
							"DROP INDEX IF EXISTS threads_sent_idx;",
							"DROP INDEX IF EXISTS threads_deleted_idx;",
							"DROP INDEX IF EXISTS threads_id_idx;",
							"DROP TABLE IF EXISTS threads;",
							"DROP INDEX IF EXISTS groups_slug_idx;",
							"DROP INDEX IF EXISTS groups_name_idx;",
							"DROP INDEX IF EXISTS groups_deleted_idx;",
							"DROP INDEX IF EXISTS groups_id_idx;",
							"DROP TABLE IF EXISTS groups;",
							"DROP INDEX IF EXISTS contacts_keyword_idx;",
							"DROP INDEX IF EXISTS contacts_number_idx;",
							"DROP INDEX IF EXISTS contacts_name_idx;",
							"DROP INDEX IF EXISTS contacts_deleted_idx;",
							"DROP INDEX IF EXISTS contacts_id_idx;",
							"DROP TABLE IF EXISTS contacts;" }),
			// 3
			new Migration(
					// up
					new String[] { "CREATE TABLE IF NOT EXISTS "
							+ "favorite_contacts (id text)" },
					// down
					new String[] { "DROP TABLE IF EXISTS " + "favorite_contacts" }),
			// 4
			new Migration(
					// up
					new String[] {
							"ALTER TABLE contacts ADD email VARCHAR(128)",
							"ALTER TABLE local_contacts "
									+ "ADD email VARCHAR(128)" },
					// down
					new String[] {
							"DROP TABLE IF EXISTS contacts;",
							"CREATE TABLE contacts (id TEXT PRIMARY KEY NOT NULL,"
									+ "date_created DATETIME NOT NULL,"
									+ "date_modified DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "blocked INTEGER NOT NULL DEFAULT 0,"
									+ "name VARCHAR(128) NOT NULL collate nocase,"
									+ "number VARCHAR(32) NOT NULL,"
									+ "keyword VARCHAR(128) NOT NULL UNIQUE,"
									+ "extra_info TEXT DEFAULT '',"
									+ "is_owned INTEGER NOT NULL DEFAULT 1,"
									+ "screened INTEGER NOT NULL DEFAULT 0,"
									+ "UNIQUE(id, number) ON CONFLICT REPLACE);",
							"DROP TABLE IF EXISTS local_contacts;",
							"CREATE TABLE IF NOT EXISTS local_contacts ("
									+ "id TEXT PRIMARY KEY NOT NULL,"
									+ "date_created DATETIME NOT NULL,"
									+ "date_modified DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "blocked INTEGER NOT NULL DEFAULT 0,"
									+ "name VARCHAR(128) NOT NULL collate nocase,"
									+ "number VARCHAR(32),"
									+ "keyword VARCHAR(128) NOT NULL UNIQUE,"
									+ "extra_info TEXT DEFAULT '',"
									+ "is_owned INTEGER NOT NULL DEFAULT 1,"
									+ "screened INTEGER NOT NULL DEFAULT 0,"
									+ "UNIQUE(id,number) ON CONFLICT REPLACE);" }),
			// 5
			new Migration(
					// up
					new String[] {
							"CREATE TABLE IF NOT EXISTS attachments (id INTEGER PRIMARY KEY"
									+ " AUTOINCREMENT NOT NULL, message_id VARCHAR(128) NOT NULL,"
									+ " url VARCHAR(128) NOT NULL, "
									+ "mimetype VARCHAR(64) NOT NULL,"
									+ "filename VARCHAR(128) NOT NULL,"
									+ "UNIQUE (url) ON CONFLICT REPLACE);",
							"ALTER TABLE messages ADD hasAttachments INTEGER NOT NULL DEFAULT 0" },
					// down
					new String[] { "DROP TABLE IF EXISTS attachments;",
							"DROP TABLE IF EXISTS messages;",
							"CREATE TABLE IF NOT EXISTS messages ("
									+ "id VARCHAR(128) NOT NULL,"
									+ "thread_id VARCHAR(128) NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "unread INTEGER NOT NULL DEFAULT 0,"
									+ "isMissedCall INTEGER NOT NULL DEFAULT 0,"
									+ "isPlacedCall INTEGER NOT NULL DEFAULT 0,"
									+ "isVoicemail INTEGER NOT NULL DEFAULT 0,"
									+ "isReceivedCall INTEGER NOT NULL DEFAULT 0,"
									+ "messageHeight REAL NOT NULL DEFAULT 0.0,"
									+ "sent DATETIME,"
									+ "scheduled_at DATETIME,"
									+ "modified_at DATETIME,"
									+ "direction TEXT,"
									+ "shortlink TEXT,"
									+ "text VARCHAR(1500) NOT NULL,"
									+ "callDuration INTEGER,"
									+ "voicemailUrl TEXT,"
									+ "transcriptionStatus TEXT,"
									+ "UNIQUE(id, thread_id) ON CONFLICT REPLACE);" }),
			// 6
			new Migration(
					// up
					new String[] {
							"ALTER TABLE enterprise_users ADD image VARCHAR(256)",
							"ALTER TABLE enterprise_users ADD payment_plan_id",
							"ALTER TABLE enterprise_users ADD plan_usage TEXT",
							"ALTER TABLE enterprise_users ADD localModifiedTs INTEGER NOT NULL DEFAULT 0", },
					// down
					new String[] {
							"DROP TABLE IF EXISTS enterprise_users;",
							"CREATE TABLE IF NOT EXISTS enterprise_users ("
									+ "id TEXT NOT NULL,"
									+ "user_id TEXT NOT NULL,"
									+ "name TEXT NOT NULL,"
									+ "tornetor_number TEXT NOT NULL,"
									+ "modifiedTs DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "UNIQUE(id));",
							"CREATE INDEX IF NOT EXISTS enterprise_users_name_idx ON enterprise_users(name);",
							"CREATE INDEX IF NOT EXISTS enterprise_users_modifiedTs_idx ON enterprise_users(modifiedTs);",
							"CREATE INDEX IF NOT EXISTS enterprise_users_tornetor_number_idx ON enterprise_users(tornetor_number);" }),
			// 7
			new Migration(
					// up
					new String[] {
							"ALTER TABLE contacts ADD twitter VARCHAR(128)",
							"ALTER TABLE local_contacts ADD twitter VARCHAR(128)" },
					// down
					new String[] {
							"DROP TABLE IF EXISTS contacts;",
							"CREATE TABLE contacts ("
									+ "id TEXT PRIMARY KEY NOT NULL,"
									+ "date_created DATETIME NOT NULL,"
									+ "date_modified DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "blocked INTEGER NOT NULL DEFAULT 0,"
									+ "name VARCHAR(128) NOT NULL collate nocase,"
									+ "number VARCHAR(32) NOT NULL,"
									+ "keyword VARCHAR(128) NOT NULL UNIQUE,"
									+ "extra_info TEXT DEFAULT '',"
									+ "is_owned INTEGER NOT NULL DEFAULT 1,"
									+ "screened INTEGER NOT NULL DEFAULT 0,"
									+ "email VARCHAR(128),"
									+ "UNIQUE(id, number) ON CONFLICT REPLACE);",
							"DROP TABLE IF EXISTS local_contacts;",
							"CREATE TABLE IF NOT EXISTS local_contacts ("
									+ "id TEXT PRIMARY KEY NOT NULL,"
									+ "date_created DATETIME NOT NULL,"
									+ "date_modified DATETIME NOT NULL,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "blocked INTEGER NOT NULL DEFAULT 0,"
									+ "name VARCHAR(128) NOT NULL collate nocase,"
									+ "number VARCHAR(32),"
									+ "keyword VARCHAR(128) NOT NULL UNIQUE,"
									+ "extra_info TEXT DEFAULT '',"
									+ "is_owned INTEGER NOT NULL DEFAULT 1,"
									+ "screened INTEGER NOT NULL DEFAULT 0,"
									+ "email VARCHAR(128),"
									+ "UNIQUE(id,number) ON CONFLICT REPLACE);" }),
			// 8
			new Migration(
					// up
					new String[] { 
							"ALTER TABLE threads "
									+"ADD title VARCHAR(128)" }, 
					// down
					new String[] { 
							"DROP TABLE IF EXISTS threads;",
							"CREATE TABLE IF NOT EXISTS threads ("
							+ "id VARCHAR(128) NOT NULL PRIMARY KEY,"
							+ "deleted INTEGER NOT NULL DEFAULT 0,"
							+ "unread INTEGER NOT NULL DEFAULT 0,"
							+ "sent DATETIME,"
							+ "scheduled_at DATETIME,"
							+ "created_at DATETIME NOT NULL DEFAULT 0,"
							+ "modified_at DATETIME,"
							+ "direction text,"
							+ "text VARCHAR(1500) NOT NULL,"
							+ "contacts TEXT,"
							+ "groups TEXT,"
							+ "isMissedCall INTEGER NOT NULL DEFAULT 0,"
							+ "isPlacedCall INTEGER NOT NULL DEFAULT 0,"
							+ "isVoicemail INTEGER NOT NULL DEFAULT 0,"
							+ "isReceivedCall INTEGER NOT NULL DEFAULT 0,"
							+ "callDuration INTEGER,"
							+ "voicemailUrl TEXT,"
							+ "transcriptionStatus TEXT,"
							+ "UNIQUE(id) ON CONFLICT REPLACE);",
							"CREATE INDEX IF NOT EXISTS "
							+ "threads_id_idx ON threads(id);",
							"CREATE INDEX IF NOT EXISTS "
							+ "threads_deleted_idx ON threads(deleted);",
							"CREATE INDEX IF NOT EXISTS threads_sent_idx ON threads(sent);" }),
			// 9
			new Migration(
					// up
					new String[] {
							"CREATE TABLE conference_lines ("
									+ "id VARCHAR(64) NOT NULL PRIMARY KEY,"
									+ "createdTs DATETIME,"
									+ "deleted INTEGER NOT NULL DEFAULT 0,"
									+ "enterprise VARCHAR(128),"
									+ "kazooId VARCHAR(64),"
									+ "kazooMaxMembers INTEGER NOT NULL,"
									+ "kazooPin VARCHAR(16),"
									+ "modifiedTs DATETIME,"
									+ "name VARCHAR(128) NOT NULL,"
									+ "phoneNumber VARCHAR(32) NOT NULL);",
							"CREATE INDEX IF NOT EXISTS conference_lines_id_idx ON conference_lines(id);" },
					// down
					new String[] { "DROP TABLE IF EXISTS conference_lines;" }),
			// 10
			new Migration(
					// up
					new String[] {
							"CREATE TABLE plans ("
									+ "id VARCHAR(64) NOT NULL PRIMARY KEY,"
									+ "active INTEGER DEFAULT 0,"
									+ "planTypeId VARCHAR(64) NOT NULL,"
									+ "name VARCHAR(128) NOT NULL,"
									+ "stripeId VARCHAR(128) NOT NULL,"
									+ "cost INTEGER NOT NULL,"
									+ "maxUsers INTEGER NOT NULL,"
									+ "maxMessages INTEGER NOT NULL,"
									+ "maxApiRequests INTEGER NOT NULL,"
									+ "maxVoiceMinutes INTEGER NOT NULL,"
									+ "maxSmsRecipients INTEGER NOT NULL,"
									+ "maxS2sRecipients INTEGER NOT NULL,"
									+ "shortcodeKeywords INTEGER DEFAULT 0,"
									+ "maxConferenceLines INTEGER NOT NULL,"
									+ "maxConferenceParticipants INTEGER NOT NULL,"
									+ "autoAttendant INTEGER DEFAULT 0,"
									+ "maxPremiumVmTranscriptions INTEGER DEFAULT 0,"
									+ "marketingLines INTEGER DEFAULT 0,"
									+ "maxBasicVmTranscriptions INTEGER DEFAULT 0,"
									+ "dataExport INTEGER DEFAULT 0,"
									+ "training INTEGER DEFAULT 0,"
									+ "chatSupport INTEGER DEFAULT 0,"
									+ "phoneSupport INTEGER DEFAULT 0,"
									+ "createdTs DATETIME NOT NULL,"
									+ "modifiedTs DATETIME NOT NULL,"
									+ "description VARCHAR(1024));",
							"CREATE INDEX IF NOT EXISTS plans_id_idx ON plans(id);" },
					// down
					new String[] { "DROP TABLE IF EXISTS plans;" }), 
			// 11
			new Migration(
					// up
					new String[] {  
							"ALTER TABLE plans "
									+"ADD hidden INTEGER default 0;" }, 
					// down
					new String[] { 
							"DROP TABLE IF EXISTS plans;",
							"CREATE TABLE plans ("
							+ "id VARCHAR(64) NOT NULL PRIMARY KEY,"
							+ "active INTEGER DEFAULT 0," 
							+ "planTypeId VARCHAR(64) NOT NULL,"
							+ "name VARCHAR(128) NOT NULL," 
							+ "stripeId VARCHAR(128) NOT NULL,"
							+ "cost INTEGER NOT NULL," 
							+ "maxUsers INTEGER NOT NULL,"
							+ "maxMessages INTEGER NOT NULL,"
							+ "maxApiRequests INTEGER NOT NULL,"
							+ "maxVoiceMinutes INTEGER NOT NULL,"
							+ "maxSmsRecipients INTEGER NOT NULL,"
							+ "maxS2sRecipients INTEGER NOT NULL,"
							+ "shortcodeKeywords INTEGER DEFAULT 0,"
							+ "maxConferenceLines INTEGER NOT NULL,"
							+ "maxConferenceParticipants INTEGER NOT NULL,"
							+ "autoAttendant INTEGER DEFAULT 0,"
							+ "maxPremiumVmTranscriptions INTEGER DEFAULT 0,"
							+ "marketingLines INTEGER DEFAULT 0,"
							+ "maxBasicVmTranscriptions INTEGER DEFAULT 0,"
							+ "dataExport INTEGER DEFAULT 0,"
							+ "training INTEGER DEFAULT 0,"
							+ "chatSupport INTEGER DEFAULT 0,"
							+ "phoneSupport INTEGER DEFAULT 0,"
							+ "createdTs DATETIME NOT NULL,"
							+ "modifiedTs DATETIME NOT NULL,"
							+ "description VARCHAR(1024));" }) };

	/**
	 * Called by SQLiteOpenHelper when the file has no schema yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        logger.logI(TAG, "create");
		// Treats a new file as version 0 and replays every migration, so a fresh install and an
		// upgraded install reach the same schema. With eleven entries, steps 1 through 11 run.
		onUpgrade(db, 0, VERSION);
	}

	/**
	 * Applies each step after oldVersion up to newVersion in ascending order. Example: going from
	 * 3 to 5 runs MIGRATIONS[3].upgrade and then MIGRATIONS[4].upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.logI(TAG, "upgrade");
		for (int v = oldVersion + 1; v <= newVersion; v++) {
			// Array index v - 1 is the migration that produces version v.
			MIGRATIONS[v - 1].upgrade(mContext, db, oldVersion, newVersion);
		}
	}

	/**
	 * Replaces SQLiteOpenHelper's default onDowngrade, so a file with a newer stored version is
	 * rolled back by running down scripts.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.logI(TAG, "downgrade");
		// Walks from oldVersion down to newVersion + 1 in descending order, undoing the newest
		// step first. Example: going from 5 to 3 runs MIGRATIONS[4].downgrade and then
		// MIGRATIONS[3].downgrade.
		for (int v = oldVersion; v > newVersion; v--) {
			MIGRATIONS[v - 1].downgrade(mContext, db, oldVersion, newVersion);
		}
	}

	/**
	 * Must stay below MIGRATIONS because it reads that array's length; with eleven entries it is
	 * 11, and appending a migration raises the database version automatically.
	 */
	private static final int VERSION = MIGRATIONS.length;

	/**
	 * Closes this helper's database and drops the shared reference, so the next getInstance call
	 * builds a fresh helper.
	 */
	public void clear() {
		close();
		// Assigns the static field from an instance method. This resets the shared slot even when
		// this helper is not the one held there.
		instance = null;
	}

	/**
	 * Closes only the connection opened in the constructor; a helper without a user has nothing to
	 * close.
	 */
	@Override
	public void close() {
		if (mDatabase != null) {
			mDatabase.close();
		}
	}

	/**
	 * Passes straight through to SQLiteDatabase.delete and returns the number of rows it removed.
	 * It relies on mDatabase having been opened for a user.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}

	/**
	 * Fails fast with SQLiteException when no user database was opened or after close. The caller
	 * owns the returned Cursor and must close it.
	 */
	public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			throw new SQLiteException("Database already closed");
		}
		return mDatabase.rawQuery(sql, selectionArgs);
	}

	/**
	 * For statements that return no rows; the values in bindArgs fill the ? placeholders in sql.
	 * Like rawQuery, it throws SQLiteException when no open database exists.
	 */
	public synchronized void rawExecute(String sql, Object[] bindArgs) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			throw new SQLiteException("Database already closed");
		}
		mDatabase.execSQL(sql, bindArgs);
	}


}
