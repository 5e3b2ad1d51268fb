package com.tornetor.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's contacts provider, the host's part: the test fills its data rows, which the app
 * reads from ContactsContract.Data ordered by contact.
 */
public class DeviceContacts extends ContentProvider {
    /** contact_id, mimetype, data1, display_name, data2 (type), data3 (label). */
    private static final List<Object[]> rows = new ArrayList<>();

    /** Registers an empty provider under the contacts authority. */
    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    public static void addPhone(String contactId, String name, String number, int type) {
        rows.add(new Object[] { contactId, Phone.CONTENT_ITEM_TYPE, number, name, type, null });
    }

    public static void addEmail(String contactId, String name, String email) {
        rows.add(new Object[] { contactId, Email.CONTENT_ITEM_TYPE, email, name, Email.TYPE_HOME, null });
    }

    /** Tells the observers of the contacts that they changed, as the device's contacts app does. */
    public static void notifyChanged() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Rows of the asked mimetypes, in contact order, with the projection's columns. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = Arrays.asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME_PRIMARY, ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (selectionArgs == null || Arrays.asList(selectionArgs).contains(row[1])) kept.add(row);
        }
        kept.sort((a, b) -> ((String) a[0]).compareTo((String) b[0]));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : kept) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row[columns.indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
