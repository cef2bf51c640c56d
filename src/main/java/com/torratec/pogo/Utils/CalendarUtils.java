/*
 * Reads the device calendar provider on AsyncTask background threads and reports results to a
 * Utils.CompletionHandler from onPostExecute. fetchCalendarsAsync lists visible calendars and
 * keeps only those that have at least one event instance from now to 90 days ahead.
 * fetchEventsAsync loads the instances of one calendar for a given range. Both entry points check
 * READ_CALENDAR first and report a null result with "Permission Not Granted" instead of starting a
 * task. Both tasks build their results through fetchEvents, which queries synchronously and is
 * called here only from doInBackground.
 */
package com.torratec.pogo.Utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * A calendar's row id and NAME column as read from the Calendars table.
     */
    public static class CalendarInfo {
        public long id;
        public String name;

        public CalendarInfo(long calendarId, String name) {
            this.id = calendarId;
            this.name = name;
        }
    }

    /**
     * One event instance in a calendar's range. The times are converted to the device's default
     * zone by fetchEvents.
     */
    public static class Event {
        public Long calendarId;
        public Long eventId;

        public String location;
        public String title;

        public Date startTime;
        public Date endTime;
        public boolean allDay;

        /**
         * Joins calendar and instance ids, e.g. calendar 3 and instance 42 give "3-42". A null id
         * appears as "null".
         */
        public String getFormatId() {
            return calendarId + "-" + eventId;
        }
    }

    /**
     * The event window is computed at call time, from now to 90 days later via Utils.dateAddDays.
     * On success the handler gets the list and a null error.
     */
    public static void fetchCalendarsAsync(Context context, Utils.CompletionHandler<List<CalendarInfo>> handler) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (handler != null) {
                handler.onComplete(null, "Permission Not Granted");
            }
            return;
        }
        FetchCalendarsTask fetchCalendarsTask = new FetchCalendarsTask(context,
                handler,
                new Date(),
                Utils.dateAddDays(new Date(), 90));

        fetchCalendarsTask.execute();

    }

    /**
     * Both dates must be non-null because getTime is called on them. They travel to the task as
     * epoch milliseconds, start first.
     */
    public static void fetchEventsAsync(Context context,
                                        CalendarInfo calendar,
                                        Date startDate,
                                        Date endDate,
                                        Utils.CompletionHandler<List<Event>> handler) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (handler != null) {
                handler.onComplete(null, "Permission Not Granted");
            }
            return;
        }
        FetchEventsTask fetchEventsTask = new FetchEventsTask(context, calendar, handler);

        fetchEventsTask.execute(startDate.getTime(), endDate.getTime());

    }

    static class FetchCalendarsTask extends AsyncTask<Void, Void, List<CalendarInfo>> {

        Context context;
        Utils.CompletionHandler<List<CalendarInfo>> handler;
        Date startDate;
        Date endDate;

        public FetchCalendarsTask(Context context, Utils.CompletionHandler<List<CalendarInfo>> handler, Date startdate, Date enddate) {
            this.context = context;
            this.handler = handler;
            this.startDate = startdate;
            this.endDate = enddate;
        }

        @Override
        protected List<CalendarInfo> doInBackground(Void... voids) {
            // Re-checked because permission can change between scheduling and running. A null here
            // reaches the handler as a null list with no error message.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            List<CalendarInfo> arrayList = new ArrayList<>();

            String[] FIELDS = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.NAME,
            };

            ContentResolver contentResolver = context.getContentResolver();

            String conditions = CalendarContract.Calendars.VISIBLE + " = 1";

            // Rows come in ascending _ID order, and only calendars with VISIBLE = 1 are returned.
            Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, FIELDS,
                    conditions, null, CalendarContract.Calendars._ID + " ASC");

            if (cursor.moveToFirst()) {
                do {
                    CalendarInfo cal = new CalendarInfo(cursor.getLong(0), cursor.getString(1));

                    // One instance query runs per visible calendar, so the cost grows with the
                    // number of calendars. A null result, meaning permission was lost, drops the
                    // calendar just as an empty list does.
                    List<Event> events = fetchEvents(context, cal.id, startDate, endDate);

                    if (events != null) {
                        //this calendars has events, add to list
                        if (!events.isEmpty()) {
                            arrayList.add(cal);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return arrayList;
        }

        @Override
        protected void onPostExecute(List<CalendarInfo> cals) {
            if (handler != null)
                handler.onComplete(cals, null);
        }
    }

    /**
     * params[0] is the start and params[1] the end in epoch milliseconds, in the order
     * fetchEventsAsync passes them.
     */
    static class FetchEventsTask extends AsyncTask<Long, Void, List<Event>> {

        Context context;
        Utils.CompletionHandler<List<Event>> handler;
        long calendarId;

        public FetchEventsTask(Context context, CalendarInfo calendarInfo, Utils.CompletionHandler<List<Event>> handler) {
            this.context = context;
            this.handler = handler;
            // Only the id is kept, so the CalendarInfo must be non-null when the task is built.
            this.calendarId = calendarInfo.id;
        }

        @Override
        protected List<Event> doInBackground(Long... params) {
            return fetchEvents(context, calendarId, new Date(params[0]), new Date(params[1]));
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            if (handler != null)
                handler.onComplete(events, null);
        }
    }

    /**
     * Returns null without permission and an empty list when no rows match. Because it queries
     * Instances, a recurring event yields one Event per occurrence in the range, ordered by BEGIN.
     */
    static List<Event> fetchEvents(Context context,
                                   long calendarId,
                                   Date dateStart,
                                   Date dateEnd) {
        List<Event> arrayList = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        long startTime = dateStart.getTime();

        long endTime = dateEnd.getTime();

        String[] FIELDS = new String[]{
                CalendarContract.Instances._ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DURATION,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_TIMEZONE,
        };

        ContentResolver contentResolver = context.getContentResolver();

        String conditions = CalendarContract.Instances.CALENDAR_ID + " = ?";

        // The calendar id goes in as a selection argument rather than being spliced into the
        // condition.
        String[] selectionArgs = { calendarId + "" };

        // Construct the query with the desired date range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two path segments, begin then end in milliseconds,
        // and the provider returns instances within it.
        ContentUris.appendId(builder, startTime);
        ContentUris.appendId(builder, endTime);

        Cursor cursor = contentResolver.query(builder.build(), FIELDS,
                conditions, selectionArgs, CalendarContract.Instances.BEGIN);

        if(cursor.moveToFirst()){
            do{
                Event event = new Event();

                event.calendarId = calendarId;
                event.eventId = cursor.getLong(0);
                event.title = cursor.getString(3);
                event.location = cursor.getString(4);
                // ALL_DAY is stored as an integer, and any nonzero value means true.
                event.allDay = cursor.getInt(6) != 0;

                event.startTime = new Date(cursor.getLong(1));

                event.endTime = new Date(cursor.getLong(2));

                // Re-interpret the wall-clock time of the event's time zone in the default time zone
                SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Formats each instant as wall-clock text in the event's own zone, then parses
                // that text in the default zone. Example: 14:00 UTC in January for an
                // America/New_York event formats as 09:00, and a device in Europe/London then gets
                // 09:00 London time. An unknown zone id makes getTimeZone fall back to GMT.
                formatterOut.setTimeZone(TimeZone.getTimeZone(cursor.getString(7)));

                String startTimeString = formatterOut.format(event.startTime);

                String endTimeString = formatterOut.format(event.endTime);

                formatterOut.setTimeZone(TimeZone.getDefault());

                try {
                    event.startTime = formatterOut.parse(startTimeString);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    event.endTime = formatterOut.parse(endTimeString);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                arrayList.add(event);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return arrayList;
    }

    /**
     * Parses a duration such as "P1W2DT3H" and applies it to startTime. Example: "-P1DT2H"
     * tokenizes as "-","P","1","D","T","2","H". This sets isMinus, days=1 and hours=2, so the
     * result is 1 day 2 hours before start.
     */
    static Date getEndTimeFromDuration(Date startTime, String duration){

        // With returnDelims set to true, each unit letter and sign comes back as its own token.
        // Numbers fall through every branch and are remembered in prevToken for the unit letter
        // that follows.
        StringTokenizer st = new StringTokenizer(duration, "+-PWDTHMS", true);

        int days = 0, weeks = 0, hours = 0, minutes = 0, seconds = 0;
        String prevToken = null;
        boolean isMinus = false;

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if ("+".equals(token)) {
                isMinus = false;
            } else if ("-".equals(token)) {
                isMinus = true;
            } else if ("P".equals(token)) {
                // do nothing
            } else if ("W".equals(token)) {
                // A unit letter without a preceding number, as in "PD", makes parseInt throw
                // NumberFormatException. A repeated unit overwrites the earlier value.
                weeks = Integer.parseInt(prevToken);
            } else if ("D".equals(token)) {
                days = Integer.parseInt(prevToken);
            } else if ("T".equals(token)) {
                // do nothing
            } else if ("H".equals(token)) {
                hours = Integer.parseInt(prevToken);
            } else if ("M".equals(token)) {
                minutes = Integer.parseInt(prevToken);
            } else if ("S".equals(token)) {
                seconds = Integer.parseInt(prevToken);
            }

            prevToken = token;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);

        // A single sign anywhere in the string applies to every field.
        if (isMinus) {
            cal.add(Calendar.WEEK_OF_YEAR, -weeks);
            cal.add(Calendar.DAY_OF_WEEK, -days);
            cal.add(Calendar.HOUR_OF_DAY, -hours);
            cal.add(Calendar.MINUTE, -minutes);
            cal.add(Calendar.SECOND, -seconds);
        } else {
            cal.add(Calendar.WEEK_OF_YEAR, weeks);
            cal.add(Calendar.DAY_OF_WEEK, days);
            cal.add(Calendar.HOUR_OF_DAY, hours);
            cal.add(Calendar.MINUTE, minutes);
            cal.add(Calendar.SECOND, seconds);
        }

        return cal.getTime();
    }
}
