// Base of the device provider stand-ins in this folder, which keep their tables in SQLite. A URI ending in a row id
// narrows a change to that row, and deleting parent rows deletes their child rows too.
package device.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

abstract class TableProvider extends ContentProvider {
    private final String parent;
    private final String child;
    private final String parentKey;

    SQLiteOpenHelper helper;

    TableProvider(String parent, String child, String parentKey) {
        this.parent = parent;
        this.child = child;
        this.parentKey = parentKey;
    }

    /** The table that changes through this URI. */
    abstract String table(Uri uri);

    /** Whether this URI ends in a row id. */
    abstract boolean hasId(Uri uri);

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selectionWithId(uri, selection), argsWithId(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        String where = selectionWithId(uri, selection);
        String[] args = argsWithId(uri, selectionArgs);
        if (table.equals(parent)) {
            db.delete(child, parentKey + " IN (SELECT _id FROM " + parent + (where != null ? " WHERE " + where : "") + ")", args);
        }
        int count = db.delete(table, where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    String selectionWithId(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    String[] argsWithId(Uri uri, String[] selectionArgs) {
        return hasId(uri) ? concat(new String[]{uri.getLastPathSegment()}, selectionArgs) : selectionArgs;
    }

    static String[] concat(String[] first, String[] rest) {
        if (rest == null) {
            return first;
        }
        String[] args = new String[first.length + rest.length];
        System.arraycopy(first, 0, args, 0, first.length);
        System.arraycopy(rest, 0, args, first.length, rest.length);
        return args;
    }
}
