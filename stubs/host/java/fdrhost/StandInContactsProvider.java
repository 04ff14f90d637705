// Stand-in for the phone's contacts provider, which belongs to the host, not to this app: it keeps
// in memory each row that ContentResolver.applyBatch inserts and hands back the new row's URI.
// The host (the launcher, the tests) registers it under ContactsContract.AUTHORITY.
package fdrhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class StandInContactsProvider extends ContentProvider {
    public static final List<ContentValues> ROWS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ROWS.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, ROWS.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
