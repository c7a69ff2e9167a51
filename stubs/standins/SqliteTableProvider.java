/*
 * Stand-in helper, not part of the app: the base of the stand-in content providers in this folder.
 * It keeps its tables in an in-memory SQLite database and takes the table from the URI's first
 * path segment (content://<authority>/<table>), and a row from the segment after it on update.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class SqliteTableProvider extends ContentProvider {
    private final String[] schema;
    private SQLiteDatabase db;

    protected SqliteTableProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String createTable : schema)
            db.execSQL(createTable);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null,
                        null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    /** Updates the row content://<authority>/<table>/<id>. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored and only the id segment picks the row,
        // unlike Android's contacts provider, which applies the selection.
        return db.update(uri.getPathSegments().get(0), values, BaseColumns._ID + "=?",
                         new String[] { uri.getPathSegments().get(1) });
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes nothing");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
