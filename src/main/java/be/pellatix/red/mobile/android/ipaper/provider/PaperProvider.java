/*
 * Exposes paper.db through the Android ContentProvider interface. Each call resolves its URI with
 * DB.valueOf against the base URI computed in onCreate, so an unknown URI throws
 * UnsupportedOperationException. query, update and delete then run a QueryBuilder from
 * DB.createQueryBuilder with the caller's selection added, and every write notifies observers of
 * the URI.
 */
package be.pellatix.red.mobile.android.ipaper.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import be.pellatix.red.mobile.android.ipaper.util.QueryBuilder;

public class PaperProvider extends ContentProvider {

    private String baseContentUri;
    private PaperDatabase mDatabase;

    public PaperProvider() {
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        this.baseContentUri = DB.getUriForPubCode(context);
        // Constructing the helper does not open the file; the first getReadableDatabase or
        // getWritableDatabase call creates or upgrades it.
        this.mDatabase = new PaperDatabase(context);
        return true;
    }

    public String getType(Uri uri) {
        return DB.valueOf(uri, baseContentUri).getType();
    }

    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final Uri insertUri = DB.valueOf(uri, baseContentUri).insert(getContext(), db, values, uri);
        this.notifyChange(uri);
        return insertUri;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mDatabase.getReadableDatabase();
        final QueryBuilder builder = createQuery(uri);
        // The caller's selection goes to the same builder that, for item URIs, already holds the
        // primary key condition.
        final Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        if (c != null) {
            // Cursors watch this URI, so a notifyChange on it from insert, update or delete makes
            // them report a change.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final QueryBuilder query = createQuery(uri).where(selection, selectionArgs);
        final int nrOfUpdatedItems = query.update(db, values);
        this.notifyChange(uri);
        return nrOfUpdatedItems;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final int nrOfDeletedItems = createQuery(uri).where(selection, selectionArgs).delete(db);
        this.notifyChange(uri);
        return nrOfDeletedItems;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private QueryBuilder createQuery(Uri uri) {
        return DB.valueOf(uri, baseContentUri).createQueryBuilder(uri);
    }
}
