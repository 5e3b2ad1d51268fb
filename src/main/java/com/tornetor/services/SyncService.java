/*
 * Keeps the local database in step with the server and with the device contact book, driven
 * entirely by named events. A login (at construction or on a session update) starts one inbox
 * sync; the first successful inbox sync then starts contacts, favorites, groups, conference lines,
 * payment plans, device contacts and a message prefetch, once per login. Websocket activity
 * afterwards re-runs the contacts, groups or inbox sync through 500 ms debouncers. Server syncs
 * page through the private sync() loop with a RetrofitSyncer callback. Several of them send a
 * stored "last modified" timestamp so only newer rows come back.
 */
package com.tornetor.services;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.activities.BaseActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.ConferenceLine;
import com.tornetor.models.Contact;
import com.tornetor.models.EnterpriseUser;
import com.tornetor.models.Favorites;
import com.tornetor.models.Group;
import com.tornetor.models.Message;
import com.tornetor.models.PaymentPlan;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.Enterprise;
import com.tornetor.models.user.EnterpriseUserSettings;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class SyncService extends BaseService {
  /**
   * The FETCH_* names are events this service listens for in onCreate; the SYNC_* names are events
   * its sync methods trigger around their work.
   */
  public static final String FETCH_INBOX = "SyncService.FETCH_INBOX";
  public static final String FETCH_CONTACTS = "SyncService.FETCH_CONTACTS";
  public static final String FETCH_ENTERPRISE_USERS = "SyncService.FETCH_ENTERPRISE_USERS";
  public static final String FETCH_FAVORITES = "SyncService.FETCH_FAVORITES";
  public static final String FETCH_GROUPS = "SyncService.FETCH_GROUPS";
  public static final String FETCH_LOCAL_CONTACTS = "SyncService.FETCH_LOCAL_CONTACTS";
  public static final String FETCH_PAYMENT_PLANS = "SyncService.FETCH_PAYMENT_PLANS";
  public static final String FETCH_CONFERENCE_LINES = "SyncService.FETCH_CONFERENCE_LINES";
  public static final String SYNC_LOCAL_CONTACTS_START = "SyncService.SYNC_LOCAL_CONTACTS_START";
  public static final String SYNC_LOCAL_CONTACTS_COMPLETE = "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE";
  public static final String SYNC_CONTACTS_START = "SyncService.SYNC_CONTACTS_START";
  public static final String SYNC_CONTACTS_COMPLETE = "SyncService.SYNC_CONTACTS_COMPLETE";
  public static final String SYNC_CONTACTS_ACTIVITY = "SyncService.SYNC_CONTACTS_ACTIVITY";
  public static final String SYNC_ENTERPRISE_USERS_START = "SyncService.SYNC_ENTERPRISE_USERS_START";
  public static final String SYNC_ENTERPRISE_USERS_COMPLETE = "SyncService.SYNC_ENTERPRISE_USERS_COMPLETE";
  public static final String SYNC_ENTERPRISE_USERS_ACTIVITY = "SyncService.SYNC_ENTERPRISE_USERS_ACTIVITY";
  public static final String SYNC_FAVORITES_START = "SyncService.SYNC_FAVORITES_START";
  public static final String SYNC_FAVORITES_COMPLETE = "SyncService.SYNC_FAVORITES_COMPLETE";
  public static final String SYNC_FAVORITES_ACTIVITY = "SyncService.SYNC_FAVORITES_ACTIVITY";
  public static final String SYNC_GROUPS_START = "SyncService.SYNC_GROUPS_START";
  public static final String SYNC_GROUPS_COMPLETE = "SyncService.SYNC_GROUPS_COMPLETE";
  public static final String SYNC_GROUPS_ACTIVITY = "SyncService.SYNC_GROUPS_ACTIVITY";
  public static final String SYNC_INBOX_START = "SyncService.SYNC_INBOX_START";
  public static final String SYNC_INBOX_COMPLETE = "SyncService.SYNC_INBOX_COMPLETE";
  public static final String SYNC_INBOX_ACTIVITY = "SyncService.SYNC_INBOX_ACTIVITY";
  public static final String SYNC_PAYMENT_PLANS_START = "SyncService.SYNC_PAYMENT_PLANS_START";
  public static final String SYNC_PAYMENT_PLANS_COMPLETE = "SyncService.SYNC_PAYMENT_PLANS_COMPLETE";
  public static final String SYNC_PAYMENT_PLANS_ACTIVITY = "SyncService.SYNC_PAYMENT_PLANS_ACTIVITY";
  public static final String SYNC_CONFERENCE_LINES_START = "SyncService.SYNC_CONFERENCE_LINES_START";
  public static final String SYNC_CONFERENCE_LINES_COMPLETE = "SyncService.SYNC_CONFERENCE_LINES_COMPLETE";
  public static final String SYNC_CONFERENCE_LINES_ACTIVITY = "SyncService.SYNC_CONFERENCE_LINES_ACTIVITY";

  /**
   * Placed in lastName while scanning device contacts to mark a contact as unnamed; contacts left
   * with this marker are not stored.
   */
  private static final String NO_NAME = "SyncService.NO_NAME";
  /**
   * Preference keys, stored under the TAG group, for the newest server timestamp reached by a
   * successful sync.
   */
  public static final String CONTACTS_LAST_SYNC = "CONTACTS_LAST_SYNC";
  public static final String ENTERPRISE_USER_LAST_SYNC = "ENTERPRISE_USER_LAST_SYNC";
  public static final String INBOX_LAST_SYNC = "INBOX_LAST_SYNC";
  public static final String GROUPS_LAST_SYNC = "GROUPS_LAST_SYNC";
  public static final String TAG = "SyncService";
  /**
   * The first page asks for 20 rows and each later page for 500, and the offset advances by the
   * same amounts, so page offsets run 0, 20, 520, 1020.
   */
  private static final int BATCH_SIZE = 500;
  private static final int FIRST_BATCH_SIZE = 20;
  /**
   * Shared by all instances and only written by getCurrentUser.
   */
  private static String mCurrentUser;
  /**
   * Per-login guards: mFetched stops a second inbox kick-off, mFetchedRest a second fan-out and
   * mFetchedEnterpriseUsers a second enterprise fetch. All three are cleared when the session
   * leaves the logged-in state.
   */
  private boolean mFetched = false;
  private boolean mFetchedRest = false;
  private boolean mFetchedEnterpriseUsers = false;

  /**
   * Cached from the session's user component whenever it is seen logged in; userProfile is read
   * for the enterprise id and receives the inbox unread count.
   */
  UserProfile userProfile;
  Enterprise enterprise;
  EnterpriseUserSettings enterpriseUserSettings;

  public SyncService(Application application) {
    super(application);

    // When the session is already logged in at construction, the components are cached and the
    // inbox sync is requested straight away, which leads on to the rest of the chain.
    if (userSession.getState() == UserSession.State.LOGGED_IN) {
      TorneTorUserComponent userComponent = userSession.getUserComponent();
      this.enterprise = userComponent.enterprise();
      this.enterpriseUserSettings = userComponent.enterpriseUserSettings();
      this.userProfile = userComponent.userProfile();

      if (!mFetched) {
        mFetched = true;
        trigger(FETCH_INBOX);
      }
    }
  }

  public void onCreate() {
    // On login the cached components are refreshed and the inbox sync starts unless it already did
    // for this login. Any other state resets the guards so the next login runs the whole chain
    // again.
    on("UserSession.UPDATE", new Events.Receiver() {
      public void onReceive(JSONObject options) {
        logger.logI(TAG, "Starting Sync Service for: " + userSession.getUserId());
        if (userSession.getState() == UserSession.State.LOGGED_IN) {
          TorneTorUserComponent userComponent = userSession.getUserComponent();
          enterprise = userComponent.enterprise();
          enterpriseUserSettings = userComponent.enterpriseUserSettings();
          userProfile = userComponent.userProfile();

          if (!mFetched) {
            mFetched = true;
            trigger(FETCH_INBOX);
          }
        } else {
          mFetched = false;
          mFetchedRest = false;
          mFetchedEnterpriseUsers = false;
        }
      }
    });

    // Runs only after the first inbox sync that finishes without a RetrofitError, because
    // syncInbox triggers this event only then. Later inbox syncs from websocket activity do not
    // fan out again.
    on(SYNC_INBOX_COMPLETE, new Events.Receiver() {
      public void onReceive(JSONObject json) {
        if (!mFetchedRest) {
          mFetchedRest = true;
          trigger(FETCH_LOCAL_CONTACTS);
          trigger(FETCH_CONTACTS);
          trigger(FETCH_FAVORITES);
          trigger(FETCH_GROUPS);
          trigger(FETCH_CONFERENCE_LINES);
          trigger(FETCH_PAYMENT_PLANS);
          prefetchMessages();
        }
      }
    });

    // Enterprise users are fetched once per login, as soon as a profile update arrives while the
    // cached profile carries an enterprise id; the id is passed along in the options.
    on("UserProfile.UPDATE", new Events.Receiver() {
      public void onReceive(JSONObject update) {
        if (mFetchedEnterpriseUsers) {
          return;
        }
        if (userProfile != null && userProfile.getEnterpriseId() != null) {
          JSONObject options = new JSONObject();
          try {
            options.put("id", userProfile.getEnterpriseId());
          } catch (JSONException e) {
            // Do Nothing
          }
          trigger(FETCH_ENTERPRISE_USERS, options);
        }
      }
    });

    // Run sync on received websocket events
    final Debouncer onContactsActivity = new Debouncer(500, new Runnable() {
      public void run() {
        trigger(FETCH_CONTACTS);
        trigger(FETCH_GROUPS);
      }
    });
    // Any burst of contact activity events within 500 ms of each other collapses into a single
    // contacts-and-groups fetch.
    on("WebSocketService.CONTACTS_ACTIVITY", new Events.Receiver() {
      public void onReceive(JSONObject update) {
        onContactsActivity.run();
      }
    });
    final Debouncer onMessagesActivity = new Debouncer(500, new Runnable() {
      public void run() {
        trigger(FETCH_INBOX);
      }
    });
    on("WebSocketService.MESSAGES_ACTIVITY", new Events.Receiver() {
      public void onReceive(JSONObject update) {
        onMessagesActivity.run();
      }
    });
    // An update holding only one key is ignored; one with more keys schedules the same debounced
    // inbox fetch as other message activity.
    on("WebSocketService.MESSAGE_UPDATE_ACTIVITY", new Events.Receiver() {
      public void onReceive(JSONObject update) {
        if (update.length() > 1) {
          onMessagesActivity.run();
        }
      }
    });


    on(FETCH_CONTACTS, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncContacts();
      }
    });

    on(FETCH_ENTERPRISE_USERS, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        // optString gives "" when the options have no id. The guard is set after the sync returns,
        // whether or not it fetched anything.
        syncEnterpriseUsers(options.optString("id"));
        mFetchedEnterpriseUsers = true;
      }
    });

    on(FETCH_FAVORITES, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncFavorites();
      }
    });

    on(FETCH_GROUPS, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncGroups();
      }
    });

    on(FETCH_INBOX, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncInbox();
      }
    });

    on(FETCH_LOCAL_CONTACTS, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncLocalContacts();
      }
    });

    on(FETCH_PAYMENT_PLANS, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncPaymentPlans();
      }
    });

    on(FETCH_CONFERENCE_LINES, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        syncConferenceLines();
      }
    });
    on(SyncService.SYNC_CONTACTS_COMPLETE, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        // Runs after every server contacts sync, including one ended by a RetrofitError, since
        // syncContacts triggers this event either way.
        Contact.cleanLocalContacts(application);
      }
    });

    on(BaseActivity.CONTACT_CHANGE, new Events.Receiver() {
      public void onReceive(JSONObject options) {
        logger.logD(TAG, "Syncing due to contact change");
        // Calls the scan directly rather than through FETCH_LOCAL_CONTACTS.
        syncLocalContacts();
      }
    });
  }

  /**
   * Handlers are removed by event name, so every receiver this service added for those names is
   * dropped.
   */
  public void onDestroy() {
    off("ContactObservationService.CHANGE");
    off(SYNC_CONTACTS_COMPLETE);
    off(FETCH_FAVORITES);
    off(FETCH_LOCAL_CONTACTS);
    off(FETCH_INBOX);
    off(FETCH_FAVORITES);
    off(FETCH_GROUPS);
    off(FETCH_ENTERPRISE_USERS);
    off(FETCH_CONTACTS);
    off(FETCH_PAYMENT_PLANS);
    off(FETCH_CONFERENCE_LINES);
    off("WebSocketService.MESSAGES_ACTIVITY");
    off("WebSocketService.MESSAGE_UPDATE_ACTIVITY");
    off("WebSocketService.CONTACTS_ACTIVITY");
    off("UserProfile.UPDATE");
    off("UserSession.UPDATE");
    off(SyncService.SYNC_INBOX_COMPLETE);
    off(BaseActivity.CONTACT_CHANGE);
    off("UserSettings.UPDATE");
  }

  /**
   * Returns the largest value of the column, using the column's own sort order, or "" when the
   * table is empty or the query raises an SQLite error. Callers pass fixed table and column names,
   * which are joined into the SQL text.
   */
  private String getLastUpdate(String table, String column) {
    String lastUpdate = "";
    Cursor c = null;
    try {
      DatabaseHelper db = DatabaseHelper.getInstance(application);
      String query = "SELECT " + column + " FROM " + table + " ORDER BY " + column + " DESC LIMIT 1";
      c = db.rawQuery(query, new String[0]);
      // On an empty result moveToFirst fails and isAfterLast is true, so lastUpdate stays "".
      c.moveToFirst();
      if (!c.isAfterLast()) {
        lastUpdate = c.getString(c.getColumnIndex(column));
      }
    } catch (SQLiteException e) {
      logger.logE(TAG, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return lastUpdate;
  }

  /**
   * Incremental: only contacts modified after the newest date_modified already stored are
   * requested; an empty table sends null and fetches everything. A RetrofitError stops paging,
   * keeps the pages already inserted, and COMPLETE is still triggered.
   */
  public void syncContacts() {
    trigger(SyncService.SYNC_CONTACTS_START);
    final String lastModified = getLastUpdate("contacts", "date_modified");
    try {
      this.sync(new RetrofitSyncer() {
        public JSONObject fetch(int offset, int limit) {
          return AndroidUtils.gsonToJson(torneTorApiService.getContacts(
              true, offset, limit, lastModified.equals("") ? null : cleanTimestamp(lastModified), "modifiedTs"));
        }

        public void process(JSONObject json) {
          Contact.insert(application, true, json);
        }

        public void afterBatch() {
          trigger(SyncService.SYNC_CONTACTS_ACTIVITY);
        }
      }, -1);
    } catch (RetrofitError e) {
      logger.logW(TAG, "Fetch failed during contacts sync: " + e.getMessage());
    }

    trigger(SyncService.SYNC_CONTACTS_COMPLETE);
  }

  /**
   * Unlike the other syncs, this collects every favorite id across all pages before writing
   * anything.
   */
  public void syncFavorites() {
    trigger(SyncService.SYNC_FAVORITES_START);

    final Set<String> ids = new HashSet<String>();
    final boolean[] failed = {false};

    this.sync(new RetrofitSyncer() {
      public JSONObject fetch(int offset, int limit) {
        try {
          // The reply is a bare array of contacts. It becomes the page's objects, and only a full
          // page asks for the next one.
          JsonArray favorites = torneTorApiService.getFavorites(offset, limit);
          JsonObject page = new JsonObject();
          page.add("objects", favorites);
          JsonObject meta = new JsonObject();
          // For example, the first request has limit 20: a reply of 20 favorites sets next to ""
          // and a second request follows at offset 20 with limit 500, while a reply of 7 sets it
          // to null and paging ends.
          meta.addProperty("next", favorites.size() < limit ? null : "");
          page.add("meta", meta);
          return AndroidUtils.gsonToJson(page);
        } catch (RetrofitError e) {
          logger.logW(TAG, "Fetch failed during Favorites sync: " + e.getMessage());
          // A one-element array so the anonymous class can write it. The empty object returned has
          // no "meta", so sync() stops paging after this page.
          failed[0] = true;
          return new JSONObject();
        }
      }

      public void process(JSONObject json) {
        // Only the id is kept; repeated ids collapse in the set, and a missing id adds "".
        ids.add(json.optString("id"));
      }

      public void afterBatch() {
        trigger(SyncService.SYNC_FAVORITES_ACTIVITY);
      }
    }, -1);
    // Replaces the whole favorites set with the ids gathered over all pages. When any fetch
    // failed, the stored set is kept as it is.
    if (!failed[0]) {
      Favorites.replace(application, ids.toArray(new String[ids.size()]));
    }

    trigger(SyncService.SYNC_FAVORITES_COMPLETE);
  }

  /**
   * Incremental like contacts, but the cut-off comes from user prefs and is advanced only after a
   * sync that ended without a RetrofitError.
   */
  public void syncGroups() {
    trigger(SyncService.SYNC_GROUPS_START);
    int synced = 0;
    final String lastSync = AndroidUtils.getFromUserPrefs(application, TAG, GROUPS_LAST_SYNC);
    try {
      this.sync(new RetrofitSyncer() {
        public JSONObject fetch(int offset, int limit) {
          return AndroidUtils.gsonToJson(torneTorApiService.getGroups(
              true,
              offset,
              limit,
              lastSync.equals("") ? null : cleanTimestamp(lastSync)));
        }

        public void process(JSONObject json) {
          Group.insert(application, true, json);
        }

        public void afterBatch() {
          trigger(SyncService.SYNC_GROUPS_ACTIVITY);
        }
      }, -1);
      // Reached only if sync() returned without a RetrofitError; the saved cut-off is then the
      // newest groups.date_modified now in the database.
      synced = 1;
    } catch (RetrofitError e) {
      logger.logW(TAG, "Fetch failed during Groups sync: " + e.getMessage());
    }
    if (synced == 1) {
      String last = getLastUpdate("groups", "date_modified");

      AndroidUtils.saveToUserPrefs(application, TAG, GROUPS_LAST_SYNC, last);
    }

    trigger(SyncService.SYNC_GROUPS_COMPLETE);
  }

  /**
   * The limit of 1000 caps the inbox at three pages: offset 0 asks for 20, offset 20 for 500,
   * offset 520 for 500, and the offset then becomes 1020, which is at least 1000, so the loop
   * stops with at most 1020 threads.
   */
  public void syncInbox() {
    trigger(SyncService.SYNC_INBOX_START);
    int synced = 0;
    final String lastSync = AndroidUtils.getFromUserPrefs(application, TAG, INBOX_LAST_SYNC);
    try {
      this.sync(new RetrofitSyncer() {
        public JSONObject fetch(int offset, int limit) {
          JSONObject response = AndroidUtils.gsonToJson(torneTorApiService.getInbox(
              true,
              offset,
              limit,
              lastSync.equals("") ? null : cleanTimestamp(lastSync)));
          try {
            // Each page's meta.unread overwrites the profile's unread count; a page without it is
            // logged at info level and still processed.
            userProfile.setUnreadCount(response.getJSONObject("meta").getInt("unread"));
          } catch (JSONException e) {
            logger.logI(TAG, e.toString());
          }
          return response;
        }

        public void process(JSONObject json) {
          com.tornetor.models.Thread.insert(application, true, json);
        }

        public void afterBatch() {
          trigger(SyncService.SYNC_INBOX_ACTIVITY);
        }
      }, 1000);
      synced = 1;
    } catch (RetrofitError e) {
      logger.logW(TAG, "Fetch failed during Inbox sync: " + e.getMessage());
    }
    if (synced == 1) {
      String createdAt = getLastUpdate("threads", "created_at");
      String modifiedAt = getLastUpdate("threads", "modified_at");

      String last;
      // The later of the two newest timestamps is kept by plain string comparison, which orders
      // them correctly only when both use the same fixed-width format. An empty table gives "" for
      // both, and "" is saved.
      if (createdAt.compareTo(modifiedAt) > 0) {
        last = createdAt;
      } else {
        last = modifiedAt;
      }
      AndroidUtils.saveToUserPrefs(application, TAG, INBOX_LAST_SYNC, last);
      // COMPLETE is triggered only on success, so a failed inbox sync never starts the fan-out in
      // onCreate.
      trigger(SyncService.SYNC_INBOX_COMPLETE);
    }
  }

  /**
   * Same pattern as groups, with the cut-off taken from the newest enterprise_users.modifiedTs
   * after a successful sync.
   */
  public void syncEnterpriseUsers(final String enterpriseId) {
    trigger(SyncService.SYNC_ENTERPRISE_USERS_START);
    int success = 0;
    final String lastModified = AndroidUtils.getFromUserPrefs(application, TAG, ENTERPRISE_USER_LAST_SYNC);
    try {
      this.sync(new RetrofitSyncer() {
        public JSONObject fetch(int offset, int limit) {
          return AndroidUtils.gsonToJson(torneTorApiService.getEnterpriseUsers(enterpriseId,
              true, offset, limit, lastModified.equals("") ? null : cleanTimestamp(lastModified)));
        }

        public void process(JSONObject json) {
          EnterpriseUser.insert(application, true, json);
        }

        public void afterBatch() {
          trigger(SyncService.SYNC_ENTERPRISE_USERS_ACTIVITY);
        }
      }, -1);
      success = 1;
    } catch (RetrofitError e) {
      logger.logW(TAG, "Fetch failed during EnterpriseUsers sync: " + e.getMessage());
    }
    if (success == 1) {
      String last = getLastUpdate("enterprise_users", "modifiedTs");
      AndroidUtils.saveToUserPrefs(application, TAG, ENTERPRISE_USER_LAST_SYNC, last);
    }

    trigger(SyncService.SYNC_ENTERPRISE_USERS_COMPLETE);
  }

  /**
   * Fetches the messages of the ten most recently sent, non-deleted threads, one Message.fetch
   * call per thread id. It has no catch, so an error there propagates to the caller; the cursor is
   * closed either way.
   */
  public void prefetchMessages() {
    Cursor c = null;
    try {
      DatabaseHelper db = DatabaseHelper.getInstance(application);
      String query = "SELECT id FROM threads WHERE deleted = 0 ORDER BY sent DESC LIMIT 10";
      c = db.rawQuery(query, new String[0]);
      c.moveToFirst();
      while (!c.isAfterLast()) {
        Message.fetch(application, c.getString(c.getColumnIndex("id")), torneTorApiService);
        c.moveToNext();
      }
    } finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Without READ_CONTACTS permission nothing happens, not even the START event. The contact rows
   * come back ordered by CONTACT_ID, so each contact's email and phone rows are adjacent; they are
   * gathered until the id changes and then stored as one contact.
   */
  public void syncLocalContacts() {
    if (!AndroidUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
      return;
    }
    // Once the device contacts may be read, their changes are watched; starting the running
    // observer again does nothing.
    application.startService(new Intent(application, ContactObservationService.class));
    trigger(SyncService.SYNC_LOCAL_CONTACTS_START);
    ContentResolver cr = application.getContentResolver();
    String[] projection = {
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.DATA1,
        ContactsContract.Data.DISPLAY_NAME_PRIMARY,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA3
    };
    String selection =
        ContactsContract.Data.MIMETYPE + "=?" +
            " OR " +
            ContactsContract.Data.MIMETYPE + "=?";
    String[] selectionArgs = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
    String orderBy = ContactsContract.Data.CONTACT_ID;
    Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, orderBy);
    String lastName = null;
    String lastId = null;
    String id;
    String mime;
    String name;
    String contact;
    int contactType;
    String contactLabel;
    ArrayList<PartialContact> numbers = new ArrayList<PartialContact>();
    ArrayList<PartialContact> emails = new ArrayList<PartialContact>();
    try {
      while (cur.moveToNext()) {
        id = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY));
        mime = cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE));
        contactType = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
        String dataKind;
        if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
          dataKind = "email";
        } else {
          dataKind = "number";
        }
        contact = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
        contactLabel = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
        // A new id flushes the previous contact. On the first row lastName is still null, so
        // nothing is flushed.
        if (!id.equals(lastId)) {
          if (lastName != null && !lastName.equals(NO_NAME)) {
            insertLocalContact(numbers, emails, lastId, lastName);
          }
          lastId = id;
          numbers = new ArrayList<PartialContact>();
          emails = new ArrayList<PartialContact>();
        } else {
          // Later rows of the same contact reuse the name settled so far, so once a contact is
          // marked NO_NAME it stays marked.
          name = lastName;
        }
        // A contact whose name is just its number or email is treated as unnamed
        if (contact.equals(name)) {
          // For example, a contact named 555-1234 whose phone row is 555-1234 is marked unnamed
          // and is skipped at flush. A contact with a null display name also ends with a null
          // lastName and is skipped.
          lastName = NO_NAME;
        } else {
          lastName = name;
        }
        // An email row with an empty address falls through to the phone check. Phone rows are kept
        // only when PhoneNumberUtils accepts the number; the label is built from the type in DATA2
        // and the custom label in DATA3.
        if (dataKind.equals("email") && !contact.equals("")) {
          PartialContact cont = new PartialContact(contact, (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(
              application.getResources(),
              contactType,
              contactLabel));
          emails.add(cont);
        } else if (PhoneNumberUtils.isValidPhoneNumber(contact)) {
          PartialContact cont = new PartialContact(contact, (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
              application.getResources(),
              contactType,
              contactLabel));
          numbers.add(cont);
        }
      }
      if (lastName != null && !lastName.equals(NO_NAME)) {
        // Flushes the final contact, which no later id change would flush.
        insertLocalContact(numbers, emails, lastId, lastName);
      }
    } catch (Exception e) {
      // Any exception ends the scan here. Contacts flushed before it stay stored, and cleanup and
      // COMPLETE still run.
      logger.logE(TAG, e.toString());
    } finally {
      cur.close();
    }

    Contact.cleanLocalContacts(application);

    trigger(SyncService.SYNC_LOCAL_CONTACTS_COMPLETE);
  }

  public void syncPaymentPlans() {
    trigger(SyncService.SYNC_PAYMENT_PLANS_START);
    this.sync(new RetrofitSyncer() {
      public JSONObject fetch(int offset, int limit) {
        try {
          JsonArray plans = torneTorApiService.getPaymentPlans();
          JsonObject page = new JsonObject();
          page.add("objects", plans);
          return AndroidUtils.gsonToJson(page);
        } catch (RetrofitError e) {
          logger.logW(TAG, "Fetch failed during PaymentPlan sync: " + e.getMessage());
          return new JSONObject();
        }
      }

      public void process(JSONObject json) {
        PaymentPlan.insert(application, true, json);
      }

      public void afterBatch() {
        trigger(SyncService.SYNC_PAYMENT_PLANS_ACTIVITY);
      }
    }, -1);

    trigger(SyncService.SYNC_PAYMENT_PLANS_COMPLETE);
  }

  public void syncConferenceLines() {
    trigger(SyncService.SYNC_CONFERENCE_LINES_START);
    this.sync(new RetrofitSyncer() {
      public JSONObject fetch(int offset, int limit) {
        try {
          return AndroidUtils.gsonToJson(torneTorApiService.getConferenceLines(true, offset, limit));
        } catch (RetrofitError e) {
          logger.logW(TAG, "Fetch failed during ConferenceLines sync: " + e.getMessage());
          return new JSONObject();
        }
      }

      public void process(JSONObject json) {
        ConferenceLine.insert(application, true, json);
      }

      public void afterBatch() {
      }
    }, -1);

    trigger(SyncService.SYNC_CONFERENCE_LINES_COMPLETE);
  }

  /**
   * One email address or phone number of a device contact, with its display label.
   */
  private class PartialContact {
    public String label;
    public String value;

    public PartialContact(String value, String label) {
      this.label = label;
      this.value = value;
    }
  }

  /**
   * Stores the rows for one device contact. A single number is stored under the bare id and name;
   * otherwise each number gets " - label" on both. For example, id 42 with Mobile and Work numbers
   * gives "42 - Mobile" and "42 - Work". A number whose label already appeared gets its position
   * appended to its id. Two emails sharing a label get the same id.
   */
  private void insertLocalContact(ArrayList<PartialContact> numbers, ArrayList<PartialContact> emails, String lastId,
      String lastName) {
    // Only do label if there is more than 1 number / email / whatever.
    if (numbers.size() == 1) {
      Contact.insertLocal(application, lastId, lastName, numbers.get(0).value, null);
    } else {
      // With no numbers this loop stores nothing. The index counts every number, so labels Mobile,
      // Mobile, Work give ids ending "Mobile", "Mobile 1" and "Work", while both Mobile names stay
      // "... - Mobile".
      int index = 0;
      Set<String> labels = new HashSet<String>();
      for (PartialContact number : numbers) {
        String idLabel = labels.add(number.label) ? number.label : number.label + " " + index;
        index++;
        Contact.insertLocal(application,
            lastId + " - " + idLabel,
            lastName + " - " + number.label,
            number.value, null);
      }
    }
    // An email keeps the bare id only if it is the sole email and there is at most one number. So
    // one number plus one email share the bare id, and that row keeps both.
    if (emails.size() == 1 && numbers.size() <= 1) {
      Contact.insertLocal(application, lastId, lastName, numbers.isEmpty() ? null : numbers.get(0).value,
          emails.get(0).value);
    } else {
      for (PartialContact email : emails) {
        Contact.insertLocal(application,
            lastId + " - " + email.label,
            lastName + " - " + email.label,
            null, email.value);
      }
    }
  }

  /**
   * Pages through a syncer until the page's meta says there is no more, the meta is missing or
   * unreadable, or the offset reaches limit (-1 means no limit). A RetrofitError thrown by fetch
   * escapes this method, and items already processed are kept.
   */
  private void sync(RetrofitSyncer syncer, int limit) {
    String user = getCurrentUser();
    int offset = 0;
    boolean hasMore = true;

    while (hasMore) {

      JSONArray objects = new JSONArray();

      JSONObject json = syncer.fetch(offset, offset == 0 ? FIRST_BATCH_SIZE : BATCH_SIZE);
      logger.logD(TAG, json.toString());

      // Items are read from "objects", or else from "success", which may hold an array or a string
      // containing a JSON array. A page with neither, or an unreadable one, gives no items but
      // still reaches the meta check.
      if (json.has("objects")) {
        try {
          objects = json.getJSONArray("objects");
        } catch (JSONException e) {
        }
      } else if (json.has("success")) {
        try {
          if (json.get("success") instanceof String) {
            objects = new JSONArray(json.getString("success"));
          } else {
            objects = json.getJSONArray("success");
          }
        } catch (JSONException e) {
        }
      }
      try {
        for (int i = 0; i < objects.length(); i++) {

          JSONObject object = objects.getJSONObject(i);
          // Skip results if the user changed while syncing
          if (getCurrentUser().equals(user)) {
            syncer.process(object);
          }
        }

        // A missing meta throws JSONException, which ends paging.
        JSONObject meta = json.getJSONObject("meta");

        if (meta.has("total_count")) {
          int total = meta.getInt("total_count");
          // The total is compared with this page's start offset. With total_count 30, the pages at
          // offsets 0 and 20 both report more, and the page at 520 ends the loop.
          hasMore = total > offset;
        } else if (meta.has("next")) {
          hasMore = meta.getString("next") != null;
          // A next value that reads as the text "null" ends paging; any other value, including "",
          // asks for another page.
          hasMore = hasMore & !meta.getString("next").equals("null");
        } else {
          hasMore = false;
        }
      } catch (JSONException e) {
        hasMore = false;
      }

      offset += (offset == 0 ? FIRST_BATCH_SIZE : BATCH_SIZE);

      if (limit != -1 && offset >= limit) hasMore = false;

      // Runs after every page, including the last one and pages with no items.
      syncer.afterBatch();
    }
  }

  /**
   * fetch gets the offset and the page size and returns one page object; process is called for
   * each item on it; afterBatch is called once the page is handled.
   */
  private abstract class RetrofitSyncer {
    public abstract JSONObject fetch(int offset, int limit);
    public abstract void process(JSONObject json);
    public abstract void afterBatch();
  }

  /**
   * The id is kept in a static field, so every instance shares it, and it is refreshed from the
   * session on each call. While the session has no id this returns the last known id, or null.
   */
  public synchronized String getCurrentUser() {
    String id = userSession.getUserId();
    if (id != null) {
      mCurrentUser = id;
    }
    return mCurrentUser;
  }

  /**
   * Reduces a stored timestamp to whole seconds and appends a +0000 zone. For example,
   * "10:20:30.123Z" becomes "10:20:30+0000", and "10:20:30+02:00" becomes "10:20:30+0000" with the
   * clock time unchanged.
   */
  private static String cleanTimestamp(String ts) {
    if (ts == null) return ts;
    if (ts.endsWith("Z")) ts = ts.substring(0, ts.length() - 1);
    if (ts.contains(".")) ts = ts.substring(0, ts.indexOf('.'));
    if (ts.contains("+")) ts = ts.substring(0, ts.indexOf('+'));
    return ts + "+0000";
  }


  /**
   * Each run cancels the pending call, if any, and schedules the runnable anew through
   * Events.runDelayed, so a burst of calls leads to one execution, delayed from the last call.
   * cancel(false) does not interrupt a run that has already started.
   */
  private class Debouncer implements Runnable {
    private int mTimeout;
    private Runnable mRunnable;
    private ScheduledFuture mFuture;

    public Debouncer(int t, Runnable r) {
      mTimeout = t;
      mRunnable = r;
    }

    public final void run() {
      if (mFuture != null) {
        mFuture.cancel(false);
        mFuture = null;
      }
      mFuture = Events.runDelayed(SyncService.this, mRunnable, mTimeout);
    }
  }

}
