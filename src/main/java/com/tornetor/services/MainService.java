/*
 * Keeps the socket and sync helpers alive for as long as this service runs, and periodically
 * prunes local storage. onCreate builds WebSocketService and SyncService and calls their onCreate,
 * then hands a cleanup task to Events.runInterval with 5000 and one hour in milliseconds.
 * onDestroy shuts the helpers down in reverse order. onStartCommand returns START_STICKY, so the
 * system recreates the service after killing it.
 */
package com.tornetor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/** Background service ensures persistent web socket connection. */
public class MainService extends Service {
  private static final String TAG = "MainService";

  private SyncService mSyncService;
  private WebSocketService mWebSocketService;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Application application = (Application) getApplication();
    mWebSocketService = new WebSocketService(application);
    mWebSocketService.onCreate();
    mSyncService = new SyncService(application);
    mSyncService.onCreate();
    Events.runInterval(
        this,
        new Runnable() {
          @Override
          public void run() {

            // Clean up any file left around in the attachment cache, where MessageWidget writes
            // downloaded attachments.
            File attachmentsDir = new File(getFilesDir(), "attachments");
            File[] filesToClear = attachmentsDir.listFiles();

            if (filesToClear != null) {
              for (File fileToClear : filesToClear) {
                // Other files in this folder are left alone.
                if (!fileToClear.getName().startsWith("attachment")) continue;

                // One day is 86,400,000 ms. A file last modified at time T is deleted once the
                // current time passes T plus that amount.
                long pruneAfter = fileToClear.lastModified() + (1000 * 60 * 60 * 24); // 1 day
                if (pruneAfter < System.currentTimeMillis()) {
                  fileToClear.delete();
                }
              }
            }

            // Clean up any file left around in the cache dir.
            File cacheDir = getCacheDir();
            File[] cacheFiles = cacheDir.listFiles();

            if (cacheFiles != null) {
              for (File cacheFile : cacheFiles) {
                // Seven days is 604,800,000 ms, which is still within int range, so the product
                // does not overflow before it is added to the long.
                long pruneAfter = cacheFile.lastModified() + (1000 * 60 * 60 * 24 * 7); // 7 days
                if (pruneAfter < System.currentTimeMillis()) {
                  cacheFile.delete();
                }
              }
            }

            // Clean up old database files in the local database dir while more than 5 remain. Only
            // other users' databases are kept in the list.
            Context context = getApplicationContext();
            ArrayList<String> databases = new ArrayList<>(Arrays.asList(context.databaseList()));
            for (Iterator<String> it = databases.iterator(); it.hasNext(); ) {
              String name = it.next();
              // An entry stays in the list only when it starts with "tornetor", is not a journal
              // file, and does not end with the current user's id. The signed-in user's database
              // is therefore never a candidate.
              if (!(name.startsWith("tornetor") &&
                  !name.endsWith("journal") &&
                  !name.endsWith(((Application) getApplication()).getSession().getUserId()))) {
                it.remove();
              }
            }

            // oldest starts at the current time, so only files modified earlier qualify.
            while (databases.size() > 5) {
              // Each pass deletes only the single oldest candidate. For example, with 8
              // candidates, three passes remove the three oldest and the loop stops at 5.
              String toRemove = null;
              long oldest = System.currentTimeMillis();
              for (String database : databases) {
                File file =
                    new File(
                        context.getApplicationInfo().dataDir + "/databases/" + database);
                // Files whose timestamp is not older than the current best are skipped.
                // lastModified returns 0 for a missing file, which makes such a file the first
                // pick.
                if (file.lastModified() >= oldest) continue;
                if (!database.startsWith("tornetor")) continue;
                if (database.endsWith(((Application) getApplication()).getSession().getUserId()))
                  continue;

                oldest = file.lastModified();
                toRemove = database;
              }

              Logger.getInstance().logI(TAG, "Deleting database: " + toRemove);

              // If no candidate is older than the current time, clearing the list ends the loop
              // instead of repeating it forever.
              if (toRemove == null) {
                // Nothing left to delete.
                databases.clear();
              } else {
                deleteDatabase(toRemove);
                databases.remove(toRemove);
              }
            }
          }
        },
        5000,
        60 * 60 * 1000);
  }

  @Override
  public void onDestroy() {
    mSyncService.onDestroy();
    mWebSocketService.onDestroy();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.getInstance().logI(TAG, "onStartCommand " + intent + ", " + flags + ", " + startId);
    return START_STICKY;
  }
}
