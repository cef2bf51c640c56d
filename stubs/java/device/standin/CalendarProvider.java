// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric lacks. Calendars
// and events are kept in SQLite; instances/when/<begin>/<end> lists the events overlapping that range, one instance
// per event (no recurrence). Sync-adapter URIs (query parameters) are accepted like plain ones. The launcher and
// tests register it (Robolectric.setupContentProvider), as a device would have it; it is not in the manifest.
package device.standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import java.util.List;

public class CalendarProvider extends TableProvider {
    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int INSTANCES = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    public CalendarProvider() {
        super("calendars", "events", Events.CALENDAR_ID);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "standin_calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.NAME + " TEXT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                        + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.CALENDAR_TIME_ZONE + " TEXT, "
                        + Calendars.SYNC_EVENTS + " INTEGER, " + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1)");
                // Only these calendar and event columns exist, so an insert with any other column,
                // such as Events.AVAILABILITY or Events.ORGANIZER, fails and returns null, where
                // the device provider stores it.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                        + Events.DURATION + " TEXT, " + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
                        + Events.EVENT_TIMEZONE + " TEXT, " + Events.GUESTS_CAN_MODIFY + " INTEGER)");
                // END here is DTEND or else DTSTART, while the device provider derives the end
                // from DURATION, so a DURATION-only event here ends where it begins.
                db.execSQL("CREATE VIEW view_instances AS SELECT _id, _id AS " + Instances.EVENT_ID + ", "
                        + Events.CALENDAR_ID + ", " + Events.TITLE + ", " + Events.EVENT_LOCATION + ", " + Events.DESCRIPTION + ", "
                        + Events.DTSTART + " AS " + Instances.BEGIN + ", COALESCE(" + Events.DTEND + ", " + Events.DTSTART + ") AS " + Instances.END + ", "
                        + Events.DURATION + ", " + Events.ALL_DAY + ", " + Events.EVENT_TIMEZONE + " FROM events");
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
        String where = selectionWithId(uri, selection);
        String[] args = argsWithId(uri, selectionArgs);
        if (MATCHER.match(uri) == INSTANCES) {
            table = "view_instances";
            List<String> segments = uri.getPathSegments();
            // end is an expression without a column type, so the text arguments are made numbers.
            String range = Instances.BEGIN + " <= CAST(? AS INTEGER) AND " + Instances.END + " >= CAST(? AS INTEGER)";
            where = TextUtils.isEmpty(selection) ? range : range + " AND (" + selection + ")";
            args = concat(new String[]{segments.get(3), segments.get(2)}, selectionArgs);
        } else {
            table = table(uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CALENDARS && match != EVENTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // The device provider rejects an event without DTSTART, EVENT_TIMEZONE or a calendar id;
        // this stub inserts whatever values it is given.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                return "calendars";
            case EVENTS:
            case EVENT_ID:
                return "events";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    boolean hasId(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CALENDAR_ID || match == EVENT_ID;
    }
}
