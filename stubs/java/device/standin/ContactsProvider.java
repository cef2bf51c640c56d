// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric lacks. Rows are
// kept in SQLite: raw contacts and their data rows (a name row sets the contact's display name), read back through
// ContactsContract's Contacts, Data and CommonDataKinds.Phone URIs. The launcher and tests register it
// (Robolectric.setupContentProvider), as a device would have it; it is not in the manifest.
package device.standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

public class ContactsProvider extends TableProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int PHONES = 5;
    private static final int CONTACTS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    }

    public ContactsProvider() {
        super("raw_contacts", "data", "raw_contact_id");
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "standin_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, display_name TEXT)");
                // Data rows hold only data1 to data3, while the device keeps data1 to data15, so a
                // value in a later column, such as a middle name, prefix or normalized number,
                // makes the insert fail and return null.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                // One contact per raw contact; its lookup key is its id.
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id,"
                        + " data.raw_contact_id AS contact_id, CAST(data.raw_contact_id AS TEXT) AS lookup,"
                        + " raw_contacts.display_name AS display_name, NULL AS photo_thumb_uri, data.mimetype AS mimetype,"
                        + " data.data1 AS data1, data.data2 AS data2, data.data3 AS data3"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                db.execSQL("CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                // photo_thumb_uri is always null here, while the device gives a thumbnail URI for
                // a contact with a photo.
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, CAST(_id AS TEXT) AS lookup, display_name, NULL AS photo_thumb_uri,"
                        + " EXISTS (SELECT 1 FROM data WHERE data.raw_contact_id = raw_contacts._id AND data.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                table = "raw_contacts";
                break;
            case DATA:
            case DATA_ID:
                table = "view_data";
                break;
            case PHONES:
                table = "view_phones";
                break;
            case CONTACTS:
                table = "view_contacts";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selectionWithId(uri, selection),
                argsWithId(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insert("raw_contacts", null, values);
                break;
            case DATA:
                id = db.insert("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", displayName(values));
                    db.update("raw_contacts", name, "_id = ?", new String[]{values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
                }
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                return "raw_contacts";
            case DATA:
            case DATA_ID:
                return "data";
            default:
                throw new IllegalArgumentException("Cannot change " + uri);
        }
    }

    private static String displayName(ContentValues values) {
        String name = values.getAsString(StructuredName.DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            String given = values.getAsString(StructuredName.GIVEN_NAME);
            String family = values.getAsString(StructuredName.FAMILY_NAME);
            // The device also uses prefix, middle name and suffix, and without a name row falls
            // back to nickname, organization, phone or email; here only given and family names
            // count, and other rows leave the name unset.
            name = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
        }
        return name;
    }

    @Override
    boolean hasId(Uri uri) {
        int match = MATCHER.match(uri);
        return match == RAW_CONTACT_ID || match == DATA_ID;
    }
}
