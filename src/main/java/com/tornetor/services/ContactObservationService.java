/*
 * Runs as an unbound service that watches the device's contacts provider and raises a static flag
 * whenever anything under it changes.
 */
package com.tornetor.services;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

/** A service to subscribe to device contact changes */
public class ContactObservationService extends Service {
  private static final String TAG = "ContactObservationService";
  public static final String CHANGE = "ContactObservationService.CHANGE";

  private ContentObserver mContentObserver;
  /**
   * The observer only ever sets this to true, and this class never clears it, so resetting it is
   * left to the code that reads it.
   */
  public static boolean mContactsChanged = false;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The Handler is created in onCreate, which runs on the main thread, so onChange is delivered
    // there.
    mContentObserver =
        new ContentObserver(new Handler()) {
          @Override
          public boolean deliverSelfNotifications() {
            return true;
          }

          @Override
          public void onChange(boolean selfChange) {
            mContactsChanged = true;
          }
        };

    // Passing true also reports changes to URIs below the contacts URI.
    getApplication()
        .getContentResolver()
        .registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);
  }

  @Override
  public void onDestroy() {
    // Unregistering here keeps the observer from outliving the service.
    getApplication().getContentResolver().unregisterContentObserver(mContentObserver);
    super.onDestroy();
  }
}
