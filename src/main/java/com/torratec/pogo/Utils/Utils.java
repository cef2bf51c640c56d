package com.torratec.pogo.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.ChildProfileActivity;
import com.torratec.pogo.Constants;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.GroupProfileActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.OutdoorsActivity;
import com.torratec.pogo.R;
import com.torratec.pogo.Services.LocationService;
import com.torratec.pogo.UserProfileActivity;
import com.torratec.pogo.views.Dialogs.BetterAlertDialog;
import com.torratec.pogo.views.Dialogs.CodeEntryDialog;
import com.torratec.pogo.views.Dialogs.JoinGroupDialog;

import cz.msebera.android.httpclient.Header;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Bounds val to the range min..max by capping at max first and then raising to min, so
     * clamp(20, 0, 16) gives 16 and clamp(-3, 0, 16) gives 0. If min is larger than max, the
     * result is always min.
     */
    public static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(val, max));
    }

    /**
     * Converts density-independent pixels to physical pixels using the current display metrics;
     * the int cast truncates toward zero, so 10dp at a density of 2.625 becomes 26.25 and then 26.
     */
    public static int dpToPix(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The "EE" pattern gives the short weekday name in the default locale; a new formatter is
     * built on each call, so no formatter state is shared between callers.
     */
    public static String abbrevDay(Date date) {
        return new SimpleDateFormat("EE").format(date);
    }
    /**
     * The checks run in the order today, yesterday, tomorrow, and each one overwrites c1 and c2;
     * only a date matching none of them falls through to the short weekday name.
     */
    public static String abbrevDayOrToday(Date date) {
        if(isToday(date)) {
            return "Today";
        }
        if(isYesterday(date)) {
            return "Yesterday";
        }
        if(isTomorrow(date)) {
            return "Tomorrow";
        }
        return abbrevDay(date);
    }

    /**
     * Uses the same pattern that dateFromString parses, so text written here, for example by
     * editDate, can be read back into a Date.
     */
    public static String friendlyDate(Date date) { return new SimpleDateFormat("EE, MMM d yyyy").format(date); }
    /**
     * Full month name and four-digit year, used as the fallback label for dates outside the
     * relative ranges below and by defaultAbout.
     */
    public static String friendlyDateMonthYear(Date date) {
        return new SimpleDateFormat("MMMM yyyy").format(date);
    }

    /**
     * Full weekday name with short month and day, no year; createRide uses it for a dated ride's
     * fallback title.
     */
    public static String friendlyDateNoYear(Date date) { return new SimpleDateFormat("EEEE, MMM d").format(date); }

    /**
     * Short weekday, short month and day, no year; this is the fallback of friendlyDateOrToday.
     */
    public static String abbrevFriendlyDate(Date date) { return new SimpleDateFormat("EE, MMM d").format(date); }

    public static String abbrevFriendlyMonthDate(Date date) { return new SimpleDateFormat("MMM d").format(date); }
    /**
     * Same order of relative checks as abbrevDayOrToday, but a date that is none of today,
     * yesterday or tomorrow gets weekday, month and day rather than only the weekday.
     */
    public static String friendlyDateOrToday(Date date) {
        if(isToday(date)) {
            return "Today";
        }
        if(isYesterday(date)) {
            return "Yesterday";
        }
        if(isTomorrow(date)) {
            return "Tomorrow";
        }
        return abbrevFriendlyDate(date);
    }

    /**
     * A null date gives an empty string; "h:mm a" is the 12-hour clock without a leading zero on
     * the hour, so a quarter past seven in the morning reads "7:15 AM".
     */
    public static String friendlyTime(Date date) { if(date == null) { return ""; } return new SimpleDateFormat("h:mm a").format(date); }
    /**
     * Full weekday name in the default locale; dayOfWeekAbbrev below produces the same text as
     * abbrevDay.
     */
    public static String dayOfWeek(Date date) { return new SimpleDateFormat("EEEE").format(date); }
    public static String dayOfWeekAbbrev(Date date) { return new SimpleDateFormat("EE").format(date); }
    /**
     * The order decides overlaps: a date that is today returns "Today" even though it is also in
     * this week, and tomorrow wins over "This Week" in the same way. Anything past next week, and
     * past dates outside this week, get the month and year.
     */
    public static String todayTomorrowWeekOrMonth(Date date) {
        if(isToday(date)) {
            return "Today";
        }
        if(isTomorrow(date)) {
            return "Tomorrow";
        }
        if(isThisWeek(date)) {
            return "This Week";
        }
        if(isNextWeek(date)) {
            return "Next Week";
        }
        return friendlyDateMonthYear(date);
    }
    /**
     * Checks this week, then next week, then last week, each against the current clock, and falls
     * back to month and year for every other date.
     */
    public static String weekOrMonth(Date date) {
        if(isThisWeek(date)) {
            return "This Week";
        }
        if(isNextWeek(date)) {
            return "Next Week";
        }
        if(isLastWeek(date)) {
            return "Last Week";
        }
        return friendlyDateMonthYear(date);
    }
    /**
     * Every date that is not today, yesterday or in last week's calendar week gets "Before Last
     * Week", including future dates and earlier days of the current week.
     */
    public static String todayYesterdayLastWeekOrOlder(Date date) {
        if(isToday(date)) {
            return "Today";
        }
        if(isYesterday(date)) {
            return "Yesterday";
        }
        if(isLastWeek(date)) {
            return "Last Week";
        }
        return "Before Last Week";
    }
    /**
     * Shared scratch calendar for the date helpers and the date pickers; each helper sets it from
     * its own input before reading fields, and returns a fresh Date from getTime, so callers never
     * hold a reference into this instance.
     */
    public static Calendar c1 = Calendar.getInstance();
    /**
     * Second shared scratch calendar, used for the comparison side of the two-date checks and for
     * the grade calculations.
     */
    static Calendar c2 = Calendar.getInstance();
    /**
     * Two instants count as the same date when year and day-of-year match in the default time
     * zone, so one minute after midnight and one minute before the next midnight are the same
     * date, while the time of day is ignored.
     */
    public static boolean sameDate(Date a, Date b) {
        c1.setTime(a);
        c2.setTime(b);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }
    /**
     * Compares against midnight at the start of today, so any moment earlier today returns false
     * and any moment yesterday returns true.
     */
    public static boolean beforeToday(Date date) {
        Date today = dateOnly(new Date());
        return date.before(today);
    }
    public static boolean isToday(Date date) {
        return sameDate(new Date(), date);
    }
    /**
     * Calendar.add on DAY_OF_YEAR rolls the year when needed, so on the first day of a year "now
     * minus one day" becomes the last day of the previous year and the year comparison still
     * matches.
     */
    public static boolean isYesterday(Date date) {
        c1.setTime(new Date());
        c1.add(Calendar.DAY_OF_YEAR, -1);
        c2.setTime(date);

        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }
    /**
     * Moves "now" forward one day with the same year rollover as isYesterday, then compares year
     * and day-of-year.
     */
    public static boolean isTomorrow(Date date) {
        c1.setTime(new Date());
        c1.add(Calendar.DAY_OF_YEAR, 1);
        c2.setTime(date);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }
    /**
     * Week membership uses WEEK_OF_YEAR, whose boundaries follow the default locale's first day of
     * the week, so whether a Sunday belongs to this week depends on the device locale.
     */
    public static boolean isThisWeek(Date date) {
        c1.setTime(new Date());
        c2.setTime(date);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR));
    }
    /**
     * Adds one calendar week to now and compares year and week number with the given date.
     */
    public static boolean isNextWeek(Date date) {
        c1.setTime(new Date());
        c1.add(Calendar.WEEK_OF_YEAR, 1);
        c2.setTime(date);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR));
    }
    /**
     * Subtracts one calendar week from now and compares year and week number with the given date.
     */
    public static boolean isLastWeek(Date date) {
        c1.setTime(new Date());
        c1.add(Calendar.WEEK_OF_YEAR, -1);
        c2.setTime(date);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR));
    }
    /**
     * The comparison is inclusive, so a date equal to the current millisecond counts as past.
     */
    public static boolean isPastDate(Date date) {
        return date.getTime() <= (new Date()).getTime();
    }
    /**
     * Negative counts move backward; promptReview adds 3 to schedule the next reminder, giving the
     * same clock time three days later.
     */
    public static Date dateAddDays(Date date, int days) {
        c1.setTime(date);
        c1.add(Calendar.DAY_OF_YEAR, days);
        return c1.getTime();
    }
    /**
     * Strips the time to local midnight of the same day; beforeToday and getRidesQuery use it as
     * the start of today.
     */
    public static Date dateOnly(Date date) {
        c1.setTime(date);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        return c1.getTime();
    }

    /**
     * Adds whole hours to the instant; negative values move backward.
     */
    public static Date dateAddHours(Date date, int hours) {
        c1.setTime(date);
        c1.add(Calendar.HOUR_OF_DAY, hours);
        return c1.getTime();
    }

    /**
     * Adds whole minutes; startSession uses +30 to mark the end of the current session window.
     */
    public static Date dateAddMinutes(Date date, int minutes) {
        c1.setTime(date);
        c1.add(Calendar.MINUTE, minutes);
        return c1.getTime();
    }

    /**
     * Starting from epoch millisecond 0 pins the result to the epoch day, then only hour, minute
     * and second are copied, so two dates with the same clock time give equal results regardless
     * of their day, with milliseconds always zero.
     */
    public static Date timeOnly(Date date) {
        c1.setTimeInMillis(0);

        c2.setTime(date);

        c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
        c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
        c1.set(Calendar.SECOND, c2.get(Calendar.SECOND));

        return c1.getTime();
    }

    /**
     * A null time returns the date argument itself; otherwise the result keeps the date's day and
     * milliseconds and takes hour, minute and second from time.
     */
    public static Date combineDateAndTime(Date date, Date time) {
        if(time == null) {
            return date;
        }
        c1.setTime(date);
        c2.setTime(time);
        c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
        c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
        c1.set(Calendar.SECOND, c2.get(Calendar.SECOND));
        return c1.getTime();
    }

    /**
     * The truncating cast yields a whole-day offset from 0 to numDays - 1, so numDays 7 gives
     * offsets 0 through 6 and numDays 0 always returns the same day.
     */
    public static Date randomDateWithinNumberOfDays(Date date, int numDays) {
        c1.setTime(date);
        c1.add(Calendar.DAY_OF_YEAR, (int) (Math.random() * numDays));
        return c1.getTime();
    }

    /**
     * Starts from the difference in years and subtracts one when this year's birthday has not
     * arrived yet: born on the 20th of a month, and today is the 19th of that same month, the age
     * is one less than the year difference.
     */
    public static int ageFromDate(Date date) {
        c1.setTime(new Date());
        c2.setTime(date);
        int age = c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
        if(c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH) ||
                (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                        c1.get(Calendar.DAY_OF_MONTH) < c2.get(Calendar.DAY_OF_MONTH))) {
            age -= 1;
        }
        return age;
    }

    /**
     * Indexed by the value from gradeFromDate after clamping, so 0 is the earliest stage and 16
     * the last; the array has 17 entries.
     */
    public static final String grades[] = new String[]{
            "Not yet in school",
            "Preschool",
            "Pre-K",
            "Kindergarten",
            "1st grade",
            "2nd grade",
            "3rd grade",
            "4th grade",
            "5th grade",
            "6th grade",
            "7th grade",
            "8th grade",
            "9th grade",
            "10th grade",
            "11th grade",
            "12th grade",
            "Graduated high school"
    };

    /**
     * Monday-first three-letter keys; RouteBuilder maps the i-th toggle button of a SelectionGroup
     * to dayKeys[i], so button order must follow this same Monday-first order and have at most
     * seven buttons.
     */
    public static final String[] dayKeys = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Maps full English day names to the short keys; it must stay declared after dayKeys because
     * static fields initialize in textual order, and Utils.dayKeys would still be null here
     * otherwise.
     */
    public static final HashMap<String, String> dayKeyMap = new HashMap<String, String>() {{
        put("Monday", Utils.dayKeys[0]);
        put("Tuesday", Utils.dayKeys[1]);
        put("Wednesday", Utils.dayKeys[2]);
        put("Thursday", Utils.dayKeys[3]);
        put("Friday", Utils.dayKeys[4]);
        put("Saturday", Utils.dayKeys[5]);
        put("Sunday", Utils.dayKeys[6]);
    }};


    /**
     * Clamping keeps the index inside grades, so a difference of 20 years gives the last entry and
     * a date in the future, which yields a negative difference, gives the first.
     */
    public static String gradeStringFromDate(Date date) {
        int grade = gradeFromDate(date);
        grade = Utils.clamp(grade, 0, grades.length - 1);
        return grades[grade];
    }


    /**
     * Only the year of the given date affects the result: c2's month and day are set but never
     * read, and the grade is the current year minus that year, so a date three years back gives 3,
     * which grades maps to "Kindergarten".
     */
    public static int gradeFromDate(Date date) {
        c1.setTime(date);
        c2.set(c1.get(Calendar.YEAR), Calendar.SEPTEMBER, 1);

        c1.setTime(new Date());

        return c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
    }

    /**
     * Inverse of gradeFromDate: September 1 of the current year moved back grade years, so
     * gradeFromDate(dateForGrade(g)) gives g back.
     */
    public static Date dateForGrade(int grade) {
        c1.setTime(new Date());
        c2.set(c1.get(Calendar.YEAR), Calendar.SEPTEMBER, 1);
        c2.add(Calendar.YEAR, -grade);
        return c2.getTime();
    }

    /**
     * Parses the friendlyDate pattern; when parsing fails the stack trace is printed and the
     * current date is returned, so callers always receive a Date.
     */
    public static Date dateFromString(String string) {
        try {
            return new SimpleDateFormat("EE, MMM d yyyy").parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Keeps digits only and prefixes "1" to exactly ten digits, so "234-567-8901" becomes
     * "12345678901"; any other digit count is returned unchanged.
     */
    public static String cleanPhoneNumber(String phone) {
        String phoneNumbers = digitsOnly(phone);
        if(phoneNumbers.length() == 10) {
            phoneNumbers = "1" + phoneNumbers;
        }
        return phoneNumbers;
    }

    /**
     * Works on the cleaned digits, where a ten-digit number has already gained its leading 1, so
     * "2345678901" prints as "1(234)567-8901"; inputs whose cleaned form has neither 10 nor 11
     * digits come back exactly as passed in.
     */
    public static String friendlyPhoneNumber(String phone) {
        String phoneNumbers = cleanPhoneNumber(phone);
        if(phoneNumbers.length() == 11) {
            return phoneNumbers.charAt(0) + "(" +
                    phoneNumbers.charAt(1) +
                    phoneNumbers.charAt(2) +
                    phoneNumbers.charAt(3) + ")" +
                    phoneNumbers.charAt(4) +
                    phoneNumbers.charAt(5) +
                    phoneNumbers.charAt(6) + "-" +
                    phoneNumbers.charAt(7) +
                    phoneNumbers.charAt(8) +
                    phoneNumbers.charAt(9) +
                    phoneNumbers.charAt(10);
        } else if(phoneNumbers.length() == 10) {
            return "(" +
                    phoneNumbers.charAt(0) +
                    phoneNumbers.charAt(1) +
                    phoneNumbers.charAt(2) + ")" +
                    phoneNumbers.charAt(3) +
                    phoneNumbers.charAt(4) +
                    phoneNumbers.charAt(5) + "-" +
                    phoneNumbers.charAt(6) +
                    phoneNumbers.charAt(7) +
                    phoneNumbers.charAt(8) +
                    phoneNumbers.charAt(9);
        }
        return phone;
    }

    /**
     * Character.isDigit accepts any Unicode digit, not only ASCII 0-9, and every other character
     * is dropped.
     */
    public static String digitsOnly(String phone) {
        String output = "";
        for(int i = 0; i < phone.length(); i++) {
            if(Character.isDigit(phone.charAt(i))) {
                output += phone.charAt(i);
            }
        }
        return output;
    }

    /**
     * A null or empty list gives an empty string, otherwise TextUtils.join places the connector
     * between elements.
     */
    public static String join(String connector, List<String> array) {
        if(array == null || array.isEmpty()) {
            return "";
        }
        return TextUtils.join(connector, array);
    }

    /**
     * Installs a click listener that opens a date picker on the date already shown in the text
     * view and writes the chosen day back with friendlyDate, the pattern dateFromString reads, so
     * the next click starts from that choice.
     */
    public static void editDate(final Context context, final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only non-empty text is parsed; unparseable text falls back to today via
                // dateFromString.
                if(!TextUtils.isEmpty(textView.getText())) {
                    c1.setTime(dateFromString(textView.getText().toString()));
                }
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    // Only year, month and day are changed on c1, so any time of day parsed from
                    // the text is kept in the written date.
                    @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        c1.set(Calendar.YEAR, year);
                        c1.set(Calendar.MONTH, month);
                        c1.set(Calendar.DAY_OF_MONTH, day);
                        textView.setText(friendlyDate(c1.getTime()));
                    }
                }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }
    /**
     * Behaves exactly like editDate: parse the shown text, pick a day, write it back through
     * friendlyDate.
     */
    public static void editAge(final Context context, final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(textView.getText())) {
                    c1.setTime(dateFromString(textView.getText().toString()));
                }
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        c1.set(Calendar.YEAR, year);
                        c1.set(Calendar.MONTH, month);
                        c1.set(Calendar.DAY_OF_MONTH, day);
                        textView.setText(friendlyDate(c1.getTime()));
                    }
                }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }

    /**
     * The picker opens on dateToDefaultTo, or on today's date when it is null.
     */
    public static void pickDate(Context context, final DateListener listener, Date dateToDefaultTo) {
        // The picker's starting day comes from c1, so it must be set before the dialog is built;
        // the listener later sets only year, month and day, keeping the default date's time of
        // day.
        c1.setTime(dateToDefaultTo != null ? dateToDefaultTo : new Date());
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                c1.set(Calendar.YEAR, year);
                c1.set(Calendar.MONTH, month);
                c1.set(Calendar.DAY_OF_MONTH, day);
                // A null listener is allowed and simply means the choice is discarded.
                if(listener != null) {
                    listener.onDate(c1.getTime());
                }
            }
        }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * True only for a logged-in user who has a non-empty firstName, a location and a picture; any
     * missing piece makes it false.
     */
    public static boolean validParseUser() {
        return ParseUser.getCurrentUser() != null && !TextUtils.isEmpty(ParseUser.getCurrentUser().getString("firstName")) &&
                ParseUser.getCurrentUser().getParseGeoPoint("location") != null && ParseUser.getCurrentUser().getParseFile("picture") != null;
    }

    /**
     * Built lazily by startLocationUpdates and set back to null by stopLocationUpdates, so null
     * means the next start will build and connect a new client.
     */
    public static GoogleApiClient locationGoogleApiClient;
    /**
     * Non-null while location updates are registered; startLocationUpdates skips registration when
     * it is set, and stopLocationUpdates clears it.
     */
    public static PendingIntent locationPendingIntent;

    /**
     * Only BaseActivity contexts can show the progress dialog; any other context is ignored
     * without error.
     */
    public static void showProgressDialog(Context context) {
        if(context instanceof BaseActivity) {
            ((BaseActivity) context).showProgressDialog();
        }
    }
    /**
     * Mirror of showProgressDialog; non-BaseActivity contexts are ignored.
     */
    public static void hideProgressDialog(Context context) {
        if(context instanceof BaseActivity) {
            ((BaseActivity) context).hideProgressDialog();
        }
    }

    /**
     * Returns false only when error is null and the context can still show UI; Parse exceptions
     * are handed to handleParseError, strings are shown in an alert, and any other non-null error
     * counts as handled without showing anything.
     */
    public static boolean handleGenericError(Context context, Object error) {
        if(error instanceof com.parse.ParseException) {
            return handleParseError(context, (com.parse.ParseException) error);
        }

        // A null or finishing/destroyed activity cannot host a dialog, so the error is reported as
        // handled without showing it.
        if(context == null) { return true; }
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) { return true; }
        }

        if(error instanceof String) {
            new AlertDialog.Builder(context).setTitle("Error").setMessage((String) error).setPositiveButton("Ok", null).show();
        } else if(error == null) {
            return false;
        }
        return true;
    }

    /**
     * Non-activity contexts, such as an application context, always pass; activities pass only
     * while neither finishing nor destroyed.
     */
    public static boolean checkContextValid(Context context) {
        if(context == null) { return false; }
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) { return false; }
        }
        return true;
    }

    /**
     * An unusable context reports true so callers stop, a null exception reports false, and any
     * real exception is tracked and shown, returning true.
     */
    public static boolean handleParseError(final Context context, com.parse.ParseException e) {
        if(!checkContextValid(context)) {
            return true;
        }
        if(e == null) { return false; }
        String message = "There was an error processing your request. Please try again later or contact Pogo Customer Support via the “Feedback” option in the settings menu.";
        switch(e.getCode()) {
            // Code 209 also logs the user out and returns to the signed-out screen, and the
            // generic message is still shown afterward.
            case 209:
                doLogout(context);
                break;

            // Codes 202 and 203 share the same "already registered" message.
            case 202:
            case 203:
                message = "Email already registered. Please try again.";
                break;

            default:
                // For other codes the server's message replaces the generic one when it is not
                // empty.
                if(e.getMessage().length() != 0) {
                    message = e.getMessage();
                }
                break;
        }
        // Every shown error is also recorded as a screen view under one fixed screen name.
        trackPageView(context, "Something Went Wrong :(");
        new AlertDialog.Builder(context).setTitle("Error").setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
        return true;
    }

    /**
     * Clears both the Parse session and the Branch session, then restarts the signed-out screen on
     * the main thread.
     */
    public static void doLogout(final Context context) {
        if(ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }

        Branch.getInstance().logout();

        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, OutdoorsActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
                // signed-in screens, and NEW_TASK also lets a non-activity context start the
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                // When called from an activity that activity is finished too, in addition to the
                // cleared task.
                if(context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call, and a
     * null or empty number does nothing.
     */
    public static void callPhone(Activity activity, String phone) {
        if(TextUtils.isEmpty(phone)) { return; }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cleanPhoneNumber(phone)));

        activity.startActivity(intent);
    }

    public static void sendMessage(final Context context, String phone, final String bodyText) {

        // A null phone becomes an empty smsto: address, which opens the messaging app with no
        // recipient.
        Uri uri = Uri.parse("smsto:" + (phone == null ? "" : phone));
        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);

        // If there is specific text to be sent
        if(!TextUtils.isEmpty(bodyText)) {
            smsIntent.putExtra("sms_body", bodyText);
        }
        context.startActivity(smsIntent);
    }

    public static void sendEmail(final Context context, String subject, String body, String[] addresses) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // The message/rfc822 type steers the chooser toward mail apps; when none can handle it,
        // the ActivityNotFoundException is turned into a toast.
        emailIntent.setType("message/rfc822");
        if(addresses != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Unfortunately we could not find an active Email account on your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The access code paragraph is appended only when a non-empty code is given.
     */
    public static String groupInviteMessage(String branchLink, String code) {
        String message = "Join my group on Pogo so we can share rides for the kids.\n\nLink - " + branchLink;
        if(!TextUtils.isEmpty(code)) {
            message += "\n\nYour group access code is - " + code;
        }
        return message;
    }

    /**
     * Same invitation text as groupInviteMessage, without the group wording or an access code.
     */
    public static String pogoShareMessage(String branchLink) {
        return "Join me on Pogo so we can share rides for the kids.\n\nLink - " + branchLink;
    }

    /**
     * The label passed to newPlainText is only a description of the clip; the copied content is
     * text.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Pogo Text", text));
    }

    /**
     * A PublicUser yields its "user" pointer, a ParseUser is returned as-is, and any other class
     * or a null argument gives null.
     */
    public static ParseUser getParseUser(ParseObject parseObject) {
        if(parseObject == null) { return null; }
        if(parseObject.getClassName().equals("PublicUser")) {
            return parseObject.getParseUser("user");
        } else if(parseObject instanceof ParseUser) {
            return (ParseUser) parseObject;
        }
        return null;
    }

    /**
     * A PublicUser is matched against the current user's "publicUser" pointer by object id; every
     * other object is compared directly with the current user's id. A null object or no logged-in
     * user gives false.
     */
    public static boolean isMe(ParseObject parseObject) {
        if(parseObject == null || ParseUser.getCurrentUser() == null) { return false; }
        if(parseObject.getClassName().equals("PublicUser")) {
            return parseObject.getObjectId().equals(ParseUser.getCurrentUser().getParseObject("publicUser").getObjectId());
        }
        return parseObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * Only the first entry of "parents" is checked, and the object must be of class Child with a
     * non-empty parents list.
     */
    public static boolean isChildMine(ParseObject childObject) {
        if(childObject == null || !childObject.getClassName().equals("Child") || isEmpty(childObject, "parents")) { return false; }
        ParseObject parent = (ParseObject) childObject.getList("parents").get(0);
        return isMe(parent);
    }

    /**
     * A missing list counts as empty, the same as a list with no elements.
     */
    public static boolean isEmpty(ParseObject parseObject, String key) {
        return parseObject.getList(key) == null || parseObject.getList(key).isEmpty();
    }
    /**
     * When a privateData pointer exists its phone is returned, even if that phone is null; the
     * object's own phone is read only when there is no privateData.
     */
    public static String getPhoneNumber(ParseObject parseObject) {
        if(parseObject.getParseObject("privateData") != null) {
            return parseObject.getParseObject("privateData").getString("phone");
        }
        return parseObject.getString("phone");
    }

    /**
     * Distance is printed with one decimal, so 2.36 miles becomes "2.4 miles away"; String.format
     * uses the default locale, so some locales print a comma. Either object lacking a location
     * gives an empty string.
     */
    public static String friendlyDistance(ParseObject parseObject1, ParseObject parseObject2) {
        ParseGeoPoint geoPoint1 = parseObject1.getParseGeoPoint("location"),
                geoPoint2 = parseObject2.getParseGeoPoint("location");
        if(geoPoint1 == null || geoPoint2 == null) {
            return "";
        }
        return String.format("%.1f miles away", geoPoint1.distanceInMilesTo(geoPoint2));
    }

    /**
     * A missing location gives (0, 0) rather than null, so callers always get a LatLng.
     */
    public static LatLng getLatLng(ParseObject parseObject) {
        ParseGeoPoint geoPoint = parseObject.getParseGeoPoint("location");
        return geoPoint != null ? new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()) : new LatLng(0, 0);
    }

    /**
     * Slot 0 is pickup and slot 1 drop-off, each left null when absent; "from" is read as a geo
     * point and "to" as a latitude/longitude map, the shapes the setters in this class write.
     */
    public static LatLng[] getPickupAndDropoffFromRoute(ParseObject route) {
        LatLng output[] = new LatLng[2];
        if(route.getParseGeoPoint("from") != null) {
            output[0] = new LatLng(route.getParseGeoPoint("from").getLatitude(), route.getParseGeoPoint("from").getLongitude());
        }
        if(route.getMap("to") != null) {
            // The map values are cast to double, so they must be stored as Double;
            // setSegmentDropoff, createRide and RouteBuilder.setDropoff all store them that way.
            output[1] = new LatLng((double) route.getMap("to").get("latitude"), (double) route.getMap("to").get("longitude"));
        }
        return output;
    }

    /**
     * Groups show their name; everyone else shows the first name, followed by a space and the last
     * name only when the last name is not empty.
     */
    public static String fullName(ParseObject parseObject) {
        if(parseObject == null) { return ""; }
        if(parseObject.getClassName().equals("Group")) { return parseObject.getString("name"); }
        return parseObject.getString("firstName") + (TextUtils.isEmpty(parseObject.getString("lastName")) ?
                "" : (" " + parseObject.getString("lastName")));
    }

    /**
     * Uses the same identity test as isMe, so both a ParseUser and the matching PublicUser print
     * "Me".
     */
    public static String firstNameLastInitialOrMe(ParseObject parseObject) {
        if(isMe(parseObject)) {
            return "Me";
        } else {
            return firstNameLastInitial(parseObject);
        }
    }

    /**
     * Shortens the last name to its first letter and a period, so a person with a last name shows
     * as first name, space, initial, period.
     */
    public static String firstNameLastInitial(ParseObject parseObject) {
        if(parseObject == null) { return ""; }
        if(parseObject.getClassName().equals("Group")) { return parseObject.getString("name"); }
        return parseObject.getString("firstName") + (TextUtils.isEmpty(parseObject.getString("lastName")) ?
                "" : (" " + parseObject.getString("lastName").substring(0, 1) + "."));
    }

    public static String firstName(ParseObject parseObject) {
        if(parseObject == null) { return ""; }
        if(parseObject.getClassName().equals("Group")) { return parseObject.getString("name"); }
        return parseObject.getString("firstName");
    }

    /**
     * The capital flag only picks the case of "You" for sentence starts; other people get their
     * first name.
     */
    public static String firstNameOrYou(ParseObject parseObject, boolean capital) {
        if(isMe(parseObject)) {
            return capital ? "You" : "you";
        } else {
            return firstName(parseObject);
        }
    }

    /**
     * One uppercase letter from the group name or the first name, or an empty string when that
     * name is missing.
     */
    public static String firstInitial(ParseObject parseObject) {
        if(parseObject == null) { return ""; }
        if(parseObject.getClassName().equals("Group")) {
            return !TextUtils.isEmpty(parseObject.getString("name")) ? ("" + parseObject.getString("name").charAt(0)).toUpperCase() : "";
        }
        return !TextUtils.isEmpty(parseObject.getString("firstName")) ? ("" + parseObject.getString("firstName").charAt(0)).toUpperCase() : "";
    }

    /**
     * Groups get one letter; people get up to two, first-name initial then last-name initial, each
     * uppercased and each skipped when its name is empty.
     */
    public static String initials(ParseObject parseObject) {
        if(parseObject == null) { return ""; }
        if(parseObject.getClassName().equals("Group")) {
            return !TextUtils.isEmpty(parseObject.getString("name")) ? ("" + parseObject.getString("name").charAt(0)).toUpperCase() : "";
        }
        return (!TextUtils.isEmpty(parseObject.getString("firstName")) ? ("" + parseObject.getString("firstName").charAt(0)).toUpperCase() : "") +
                (!TextUtils.isEmpty(parseObject.getString("lastName")) ? ("" + parseObject.getString("lastName").charAt(0)).toUpperCase() : "");
    }

    /**
     * The name is split on single spaces, only the first two pieces are trimmed, and all pieces
     * are returned. A blank name gives no pieces.
     */
    public static String[] parseFirstLastName(String name) {
        // Emptiness is tested on the trimmed name, but the untrimmed name is the one split, so
        // surrounding spaces only disappear from the first two pieces through the trims below.
        String[] output = name.trim().isEmpty() ? new String[0] : name.split(" ");
        if(output.length > 0) {
            output[0] = output[0].trim();
        }
        if(output.length > 1) {
            output[1] = output[1].trim();
        }
        return output;
    }

    /**
     * A non-empty neighborhood wins; otherwise the distance from the current user is shown, which
     * is empty when either side lacks a location.
     */
    public static String neighborhoodOrDistance(ParseObject parseObject) {
        return TextUtils.isEmpty(parseObject.getString("neighborhood")) ?
                friendlyDistance(parseObject, ParseUser.getCurrentUser()) : parseObject.getString("neighborhood");
    }

    /**
     * A missing or empty "about" is replaced by the generated default text.
     */
    public static String userAbout(ParseObject parseObject) {
        return TextUtils.isEmpty(parseObject.getString("about")) ? defaultAbout(parseObject) : parseObject.getString("about");
    }

    /**
     * The default text needs a creation date, so an object that has never been saved gives an
     * empty string.
     */
    public static String defaultAbout(ParseObject parseObject) {
        return parseObject.getCreatedAt() != null ? (parseObject.getString("firstName") + " joined in " + friendlyDateMonthYear(parseObject.getCreatedAt()) +
                " looking for carpools.") : "";
    }

    /**
     * Instructions are joined one per line; a missing list gives an empty string.
     */
    public static String specialInstructions(ParseObject route) {
        List<String> instructions = route.getList("instructions");
        if(instructions != null) {
            return TextUtils.join("\n", instructions);
        }
        return "";
    }

    /**
     * A ParseUser or a PublicUser counts as a user; every other class does not.
     */
    public static boolean isUserOrPublicUser(ParseObject parseObject) {
        return parseObject instanceof ParseUser || parseObject.getClassName().equals("PublicUser");
    }

    /**
     * Compares class names exactly, so subclasses or case differences do not match.
     */
    public static boolean instanceOf(ParseObject parseObject, String className) {
        return className.equals(parseObject.getClassName());
    }

    /**
     * Never returns null: a missing ride or segment list gives a new empty list, so callers can
     * loop without checks.
     */
    public static List<ParseObject> getSegmentsFromRide(ParseObject ride) {
        if(ride == null || ride.getList("segments") == null) {
            return new ArrayList<>();
        }
        return ride.<ParseObject>getList("segments");
    }

    /**
     * Keeps the segments whose "parent" is the current user by the isMe test.
     */
    public static List<ParseObject> getMySegmentsFromRide(ParseObject ride) {
        return filter(getSegmentsFromRide(ride), new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject element) {
                return isMe(element.getParseObject("parent"));
            }
        });
    }

    /**
     * Only the first child of the segment is compared, so a segment listing the child second does
     * not match.
     */
    public static boolean isSegmentForChildId(ParseObject segment, String childId) {
        if(segment == null || childId == null || segment.getList("children") == null || segment.getList("children").isEmpty()) { return false; }
        return ((ParseObject) segment.getList("children").get(0)).getObjectId().equals(childId);
    }

    /**
     * The three pickup keys are set or removed together, so a segment never keeps an address
     * without its geo point and place.
     */
    public static void setSegmentPickup(ParseObject segment, Location location) {
        if(location != null) {
            segment.put("pickupAddress", location.address);
            segment.put("from", location.geoPoint);
            segment.put("pickupPlace", location.place);
        } else {
            segment.remove("pickupAddress");
            segment.remove("from");
            segment.remove("pickupPlace");
        }
    }

    /**
     * Unlike pickup, the drop-off coordinates are stored as a latitude/longitude map under "to",
     * which getPickupAndDropoffFromRoute reads back.
     */
    public static void setSegmentDropoff(ParseObject segment, final Location location) {
        if(location != null) {
            segment.put("dropOffAddress", location.address);
            segment.put("to", new HashMap<String, Object>() {{
                put("latitude", location.geoPoint.getLatitude());
                put("longitude", location.geoPoint.getLongitude());
            }});
            segment.put("dropOffPlace", location.place);
        } else {
            segment.remove("dropOffAddress");
            segment.remove("to");
            segment.remove("dropOffPlace");
        }
    }


    /**
     * Null removes the key, while an empty string is stored as an empty note.
     */
    public static void setSegmentNotes(ParseObject segment, String notes) {
        if(notes != null) {
            segment.put("notes", notes);
        } else {
            segment.remove("notes");
        }
    }

    /**
     * True when every segment has both "to" and "from"; an empty list returns true.
     */
    public static boolean assertSegmentLocations(List<ParseObject> segments) {
        for(ParseObject segment : segments) {
            if(segment.get("to") == null || segment.get("from") == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the children of every segment regardless of status, so the same child appears once
     * per segment it rides in.
     */
    public static List<ParseObject> getAllRiders(ParseObject ride) {
        List<ParseObject> output = new ArrayList<>();
        List<ParseObject> segments = ride.getList("segments");

        if(segments != null) {
            for(ParseObject segment : segments) {
                output.addAll(segment.<ParseObject>getList("children"));
            }
        }
        return output;
    }

    /**
     * One entry per segment that has a parent, so a parent with two segments appears twice.
     */
    public static List<ParseObject> getAllParents(ParseObject ride) {
        List<ParseObject> output = new ArrayList<>();
        List<ParseObject> segments = ride.getList("segments");

        if(segments != null) {
            for(ParseObject segment : segments) {
                ParseObject parent = segment.getParseObject("parent");
                if(parent != null) {
                    output.add(parent);
                }
            }
        }
        return output;
    }

    /**
     * With ignoreStatus false, segments with status 0 are dropped; with true, all of the current
     * user's segments count.
     */
    public static List<ParseObject> getMyRiders(ParseObject ride, final boolean ignoreStatus) {
        List<ParseObject> segments = filter(getSegmentsFromRide(ride), new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject element) {
                return isMe(element.getParseObject("parent")) &&
                        (ignoreStatus || element.getInt("status") != 0);
            }
        });
        List<ParseObject> output = new ArrayList<>();
        for(ParseObject segment : segments) {
            output.addAll(segment.<ParseObject>getList("children"));
        }
        return output;
    }

    /**
     * Like getAllRiders but skipping segments whose status is 0.
     */
    public static List<ParseObject> getRiders(ParseObject ride) {
        List<ParseObject> output = new ArrayList<>();
        List<ParseObject> segments = ride.getList("segments");

        if(segments != null) {
            for(ParseObject segment : filter(segments, new Predicate<ParseObject>() {
                @Override
                public boolean apply(ParseObject element) {
                    return element.getInt("status") != 0;
                }
            })) {
                output.addAll(segment.<ParseObject>getList("children"));
            }
        }
        return output;
    }

    public static String joinRiderNames(ParseObject ride) {
        return joinNames(getRiders(ride));
    }

    /**
     * Builds "A and B" for two names and "A, B and C" for three: the loop adds the middle names
     * with commas, and the last name is joined with " and ".
     */
    public static String joinNames(List<ParseObject> parseObjects) {
        if(parseObjects == null || parseObjects.isEmpty()) {
            return "";
        }
        if(parseObjects.size() == 1) {
            return firstName(parseObjects.get(0));
        }

        String names = firstName(parseObjects.get(0));
        for(int i = 1; i < parseObjects.size() - 1; i++) {
            names += (", " + firstName(parseObjects.get(i)));
        }
        if(parseObjects.size() > 1) {
            names += " and " + firstName(parseObjects.get(parseObjects.size() - 1));
        }

        return names;
    }

    /**
     * The day and its seconds come from "date", the hour and minute from "time"; the result is
     * milliseconds from now until then, negative once the moment has passed, and -1 when either
     * field is missing.
     */
    public static long timeTillRide(ParseObject ride) {
        Date time = ride.getDate("time"), date = ride.getDate("date");

        if(time == null || date == null) {
            return -1;
        }

        c1.setTime(time);
        c2.setTime(date);
        c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
        c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
        return c2.getTimeInMillis() - (new Date()).getTime();
    }

    /**
     * Requires an activity for the permission request; when none can be found in the context chain
     * it returns without calling completion.
     */
    static void startRideNoTimeCheck(final Context context, final ParseObject ride, final Utils.Completion completion) {

        Activity parent = getActivity(context);
        if(parent == null) {
            return;
        }
        Utils.checkRequestPermission(parent, Manifest.permission.ACCESS_FINE_LOCATION, "Access Location", "Pogo needs permission to access your location. " +
                "Your location is shared with participants of rides that you are driving. You will not be able to start a ride until you've granted " +
                "permission to access location.", new Utils.Completion() {
            @Override
            public void onSuccess() {
                // Runs only after location permission is granted; the StartRide cloud function
                // receives the ride id, and its error decides between onSuccess and onFailure.
                ParseCloud.callFunctionInBackground("StartRide", new HashMap<String, Object>() {{
                    put("objectId", ride.getObjectId());
                }}, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, com.parse.ParseException error) {
                        if (error == null) {
                            completion.onSuccess();
                        } else {
                            completion.onFailure();
                        }
                    }
                });
            }
            @Override
            public void onFailure() {
                // The settings dialog is shown and onFailure is called right away, without waiting
                // for the user's choice.
                new AlertDialog.Builder(context).setTitle("Cannot Start Ride!")
                        .setMessage("You must allow Pogo to access your location to start this ride. You can change permissions in your phones settings.")
                        .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                completion.onFailure();
            }
        });
    }

    /**
     * One hour is 3,600,000 ms; a timeTillRide of -1, for a ride missing its date or time, and any
     * ride already due go straight to the start without a prompt.
     */
    public static void startRide(final Context context, final ParseObject ride, final Utils.Completion completion) {
        // Rides more than an hour away ask for confirmation first
        if(timeTillRide(ride) > 3600000L) {
            new AlertDialog.Builder(context).setTitle("Start Ride?")
                    .setMessage("It seems too early to start this ride, are you sure you want to start this ride? This will prompt a notification to all ride participants.")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startRideNoTimeCheck(context, ride, completion);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing No reports failure, so callers hear back on every path except when
                    // no activity can be found.
                    completion.onFailure();
                }
            }).show();
        } else {
            startRideNoTimeCheck(context, ride, completion);
        }
    }

    /**
     * On success the ride id is removed from LocationService's tracked ids; onComplete gets the
     * result and error either way.
     */
    public static void endRide(Context context, final ParseObject ride, final CompletionHandler onComplete) {
        ParseCloud.callFunctionInBackground("EndRide", new HashMap<String, Object>() {{
            put("objectId", ride.getObjectId());
        }}, new FunctionCallback<Object>() {
            public void done(Object result, com.parse.ParseException e) {
                if(e == null && ride != null) {
                    LocationService.removeObjectId(ride.getObjectId());
                }
                onComplete.onComplete(result, e);
            }
        });
    }

    /**
     * Shows the place's name, not its street address, and an empty string for a null place.
     */
    public static String friendlyAddress(ParseObject place) {
        if(place == null) { return ""; }
        return place.getString("name");
    }

    /**
     * A status line for a ride plus an optional second line; extraText stays null when the
     * two-argument constructor is used, and color holds a resolved color value, not a resource id.
     */
    public static class RideStatusTextAndColor {
        public String statusText, extraText;
        public int color;
        public RideStatusTextAndColor(String statusText, int color) {
            this.statusText = statusText;
            this.color = color;
        }
        public RideStatusTextAndColor(String statusText, String extraText, int color) {
            this.extraText = extraText;
            this.statusText = statusText;
            this.color = color;
        }
    }

    /**
     * Reduces each connection to its underlying ParseUser, then finds the current user's
     * notifications with status 0 and type 2 addressed to any of them, fetching only the user and
     * phoneNumbers fields; the handler gets the raw rows.
     */
    public static void getPendingInvitesForConnections(List<ParseObject> objects, final CompletionHandler handler) {
        List<ParseUser> users = new ArrayList<>();
        for(ParseObject object : objects) {
            if(object.getClassName().equals("PublicUser") && object.getParseUser("user") != null) {
                users.add(object.getParseUser("user"));
            } else if(object instanceof ParseUser) {
                users.add((ParseUser) object);
            }
        }
        ParseQuery query = ParseQuery.getQuery("Notification").whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereEqualTo("status", 0)
                .whereEqualTo("type", 2)
                .whereContainedIn("user", users)
                .selectKeys(new ArrayList<String>() {{
                    add("user");
                    add("phoneNumbers");
                }});
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                handler.onComplete(objects, e);
            }
        });
    }

    /**
     * Finds the current user's notifications with status 0 and type 0 for the given groups and
     * hands back the group pointers; rows without a group are skipped by valueForKey.
     */
    public static void getPendingJoinRequestsForGroups(List<ParseObject> groups, final CompletionHandler handler) {
        ParseQuery query = ParseQuery.getQuery("Notification").whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereEqualTo("status", 0)
                .whereEqualTo("type", 0)
                .whereContainedIn("group", groups)
                .selectKeys(new ArrayList<String>() {{ add("group"); }});
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                handler.onComplete(valueForKey(objects, "group"), e);
            }
        });
    }

    /**
     * Checks in two steps: the group's members relation decides Connected; otherwise a pending
     * notification from the current user with status 0 and type 0 decides Pending, and its absence
     * None. Either query failing passes a null status with the error.
     */
    public static void getGroupMembershipStatus(final ParseObject group, final CompletionHandler handler) {
        ParseQuery query = group.getRelation("members").getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if(e != null) {
                    handler.onComplete(null, e);
                } else if(!objects.isEmpty()) {
                    handler.onComplete(Constants.ConnectionStatus.Connected, e);
                } else {
                    ParseQuery query = ParseQuery.getQuery("Notification").whereEqualTo("fromUser", ParseUser.getCurrentUser())
                            .whereEqualTo("status", 0)
                            .whereEqualTo("type", 0)
                            .whereEqualTo("group", group)
                            .selectKeys(new ArrayList<String>() {{ add("objectId"); }});
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, com.parse.ParseException e) {
                            if(e != null) {
                                handler.onComplete(null, e);
                            } else {
                                handler.onComplete(!objects.isEmpty() ?
                                                Constants.ConnectionStatus.Pending :
                                                Constants.ConnectionStatus.None,
                                        e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The access code is sent only when non-empty, and the progress dialog is hidden after the
     * handler has run.
     */
    static void doJoin(final Context context, String objectId, String code, final CompletionHandler handler) {
        showProgressDialog(context);
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("objectId", objectId);
        }};
        if(!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }
        ParseCloud.callFunctionInBackground("JoinGroup", params, new FunctionCallback<ParseObject>() {
            public void done(ParseObject obj, com.parse.ParseException e) {
                handler.onComplete(obj, e);
                Utils.hideProgressDialog(context);
            }
        });
    }

    /**
     * First looks for an unanswered invitation, type 1, addressed to the current user that lists
     * the group: with one, the invitation is accepted through a cloud call; without one, the user
     * chooses between entering a code, which is selection 0, asking to join, which is 1, or
     * cancelling.
     */
    public static void doGroupJoin(final BaseActivity activity, final ParseObject group, final CompletionHandler handler) {
        showProgressDialog(activity);
        //First look if user was invited
        ParseQuery query = ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser())
                .whereEqualTo("status", 0).whereEqualTo("type", 1).whereEqualTo("objects", group)
                .selectKeys(new ArrayList<String>() {{ add("objectId"); }});
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if(e != null) {
                    handler.onComplete(null, e);
                    Utils.hideProgressDialog(activity);
                    return;
                }
                if(objects.isEmpty()) {
                    JoinGroupDialog dialog = new JoinGroupDialog();
                    dialog.setTitle("Group Entry");
                    dialog.setMessage("Please enter the group access code or request to join this group");
                    dialog.setListener(new FullscreenDialog.DialogListener() {
                        @Override
                        public void onDismiss(DialogFragment fragment) {
                            int result = ((JoinGroupDialog) fragment).getSelection();
                            if(result == 0) {
                                CodeEntryDialog accessDialog = new CodeEntryDialog();
                                accessDialog.setTitle("Enter your group code");
                                accessDialog.setListener(new FullscreenDialog.DialogListener() {
                                    public void onDismiss(DialogFragment fragment) {
                                        String code = ((CodeEntryDialog) fragment).getCode();
                                        // Joining with a code happens only when one was entered;
                                        // an empty code ends the flow here.
                                        if(!TextUtils.isEmpty(code)) {
                                            doJoin(activity, group.getObjectId(), code, handler);
                                        }
                                    }
                                });
                                accessDialog.show(activity.getSupportFragmentManager(), "code");
                            } else if(result == 1) {
                                doJoin(activity, group.getObjectId(), null, handler);
                            } else {
                                // Any selection other than 0 or 1 is treated as cancelling and
                                // reported through onCanceled.
                                handler.onCanceled();
                            }
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), "join");
                } else {
                    // The progress dialog is shown again for the accept call, since the hide at
                    // the end of this callback runs right after the call starts.
                    showProgressDialog(activity);
                    ParseCloud.callFunctionInBackground("AcceptGroupInvite", new HashMap<String, Object>() {{
                        put("objectId", objects.get(0).getObjectId());
                    }}, new FunctionCallback<ParseObject>() {
                        public void done(ParseObject obj, com.parse.ParseException e) {
                            handler.onComplete(obj, e);
                            Utils.hideProgressDialog(activity);
                        }
                    });
                }
                // Runs on every path after the query returns, including while a dialog is still
                // waiting for the user.
                Utils.hideProgressDialog(activity);
            }
        });
    }

    /**
     * ORs several notification queries for the current user: with actionOnly, rows with no status;
     * otherwise rows never marked read or marked unread; in both modes, rows with status 0.
     * Related pointers are included and the newest come first.
     */
    public static ParseQuery queryForMyNotifications(boolean actionOnly) {
        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        if(actionOnly) {
            queries.add(ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser()).whereDoesNotExist("status"));
        } else {
            queries.add(ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser()).whereDoesNotExist("read"));
            queries.add(ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser()).whereEqualTo("read", false));
        }
        queries.add(ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser()).whereEqualTo("status", 0));
        ParseQuery query = ParseQuery.or(queries)
                .include("group").include("fromUser").include("objects").include("objects.children").include("objects.theme").orderByDescending("createdAt");
        return query;
    }

    /**
     * Only rows with status 0, with the same includes and newest-first order as
     * queryForMyNotifications.
     */
    public static ParseQuery queryActionNotifications() {
        ParseQuery query = ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser())
                .whereEqualTo("status", 0).include("group").include("fromUser").include("objects").include("objects.children").include("objects.theme")
                .orderByDescending("createdAt");
        return query;
    }

    /**
     * Only rows that have neither a status nor a read flag, with the same includes and ordering.
     */
    public static ParseQuery queryNotifications() {
        ParseQuery query = ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser())
                .whereDoesNotExist("status").whereDoesNotExist("read").include("group").include("fromUser").include("objects").include("objects.children")
                .include("objects.theme").orderByDescending("createdAt");
        return query;
    }

    /**
     * RELATIVE_TO_PARENT 1.0 is one full parent width, so the view starts one width to the right
     * and slides into place; AccelerateInterpolator makes it start slow and speed up.
     */
    public static Animation inFromRightAnimation(int duration) {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    /**
     * Slides from the view's place to one parent width right, speeding up as it goes.
     */
    public static Animation outToRightAnimation(int duration) {
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outToRight.setDuration(duration);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }
    /**
     * Starts one parent width to the left and slides in to its place.
     */
    public static Animation inFromLeftAnimation(int duration) {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    /**
     * Slides out to one parent width left of its place.
     */
    public static Animation outToLeftAnimation(int duration) {
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outToRight.setDuration(duration);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }

    /**
     * Uses the Y deltas: starts one parent height below and rises into place.
     */
    public static Animation inFromBottomAnimation(int duration) {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    /**
     * Moves down by one parent height from its place.
     */
    public static Animation outToBottomAnimation(int duration) {
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   1.0f
        );
        outToRight.setDuration(duration);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }
    /**
     * Callback for pull-to-refresh, used by TabData.
     */
    public interface Refresher {
        void refresh();
    }

    /**
     * The runnable is always posted to the main looper, so even on the main thread it runs later
     * rather than inline; a null context drops it.
     */
    public static void runOnMainThread(Context context, Runnable runnable) {
        if(context == null) {
            return;
        }
        Handler handler = new Handler(context.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Same as runOnMainThread with a delay in milliseconds; a null context drops the runnable.
     */
    public static void runOnMainThreadDelayed(Context context, Runnable runnable, int delayMillis) {
        if(context == null) {
            return;
        }
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Picks the profile screen by class and passes the object through MyApplication's cache id
     * plus the notification id; a ParseUser is passed as it is here, and a class with no profile
     * screen does nothing.
     */
    public static void gotoProfileFromNotification(Context context, ParseObject object, String notificationId) {
        Intent intent = null;
        if(object.getClassName().equals("Group")) {
            intent = new Intent(context, GroupProfileActivity.class);
        } else if(object instanceof ParseUser) {
            intent = new Intent(context, UserProfileActivity.class);
        } else if(object.getClassName().equals("PublicUser")) {
            intent = new Intent(context, UserProfileActivity.class);
        } else if(object.getClassName().equals("Child")) {
            intent = new Intent(context, ChildProfileActivity.class);
        }

        if(intent != null) {
            intent.putExtra("notificationId", notificationId);
            intent.putExtra("cacheId", MyApplication.cacheParseObject(object));
            context.startActivity(intent);
        }
    }

    /**
     * Same routing as gotoProfileFromNotification, but a ParseUser is swapped for its PublicUser
     * when it has one, so the user profile always receives a PublicUser where possible.
     */
    public static void gotoProfile(Context context, ParseObject object) {
        Intent intent = null;
        if(object.getClassName().equals("Group")) {
            intent = new Intent(context, GroupProfileActivity.class);
        } else if(object instanceof ParseUser) {
            if(object.getParseObject("publicUser") != null) {
                object = object.getParseObject("publicUser");
            }
            intent = new Intent(context, UserProfileActivity.class);
        } else if(object.getClassName().equals("PublicUser")) {
            intent = new Intent(context, UserProfileActivity.class);
        } else if(object.getClassName().equals("Child")) {
            intent = new Intent(context, ChildProfileActivity.class);
        }

        if(intent != null) {
            intent.putExtra("cacheId", MyApplication.cacheParseObject(object));
            context.startActivity(intent);
        }
    }

    /**
     * Geocodes the zip text and reports the first result's coordinates; an empty results array
     * makes results.get(0) throw JSONException, which reports the error string instead.
     */
    public static void locationFromZip(final String zip, final CompletionHandler<ParseGeoPoint> handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = MyApplication.mapsApiUrl + "geocode/json?address=" + zip;
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray results = response.getJSONArray("results");
                    JSONObject first = (JSONObject) results.get(0);
                    JSONObject geometry = first.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    if(handler != null) {
                        handler.onComplete(new ParseGeoPoint(location.getDouble("lat"), location.getDouble("lng")), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, "Error resolving zip code.  Check zip and ensure network connection.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                handler.onComplete(null, "Error resolving zip code.  Check zip and ensure network connection.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handler.onComplete(null, "Error resolving zip code.  Check zip and ensure network connection.");
            }
        });
    }

    /**
     * Asks the place details service for the place and scans its address components; a
     * neighborhood wins over a locality, and when several components carry the same type the last
     * one wins.
     */
    public static void neighborhoodFromPlaceId(final Context context, String placeId, final CompletionHandler<String> handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = MyApplication.mapsApiUrl + "place/details/json?key=" + context.getString(R.string.google_api_key) + "&placeid=" + placeId;
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject result = response.getJSONObject("result");
                    JSONArray array = result.getJSONArray("address_components");
                    String neighborhood = null, locality = null;
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject component = null;
                        // getJSONArray throws JSONException when a component lacks "types", so
                        // such a response ends in the catch and reports the error string.
                        if(array.getJSONObject(i).getJSONArray("types") != null)  {
                            component = array.getJSONObject(i);
                        } else {
                            continue;
                        }
                        JSONArray types = component.getJSONArray("types");
                        for(int j = 0; j < types.length(); j++) {
                            String type = types.getString(j);
                            if("neighborhood".equals(type)) {
                                neighborhood = component.getString("long_name");
                            } else if("locality".equals(type)) {
                                locality = component.getString("long_name");
                            }
                        }
                    }
                    // Falls back from neighborhood to locality, and reports an error string when
                    // neither type was found.
                    if(neighborhood != null) {
                        handler.onComplete(neighborhood, null);
                    } else if(locality != null) {
                        handler.onComplete(locality, null);
                    } else {
                        handler.onComplete(null, "Error resolving neighborhood.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(handler != null) {
                        handler.onComplete(null, "Error resolving neighborhood.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                handler.onComplete(null, "Error resolving neighborhood.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handler.onComplete(null, "Error resolving neighborhood.");
            }
        });
    }

    /**
     * Reverse-geocodes the point and applies the same neighborhood-then-locality choice to the
     * first result only.
     */
    public static void neighborhoodOrLocalityFromParseGeoPoint(ParseGeoPoint geoPoint, final CompletionHandler<String> handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = MyApplication.mapsApiUrl + "geocode/json?latlng=" + geoPoint.getLatitude() + "," + geoPoint.getLongitude();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray results = response.getJSONArray("results");
                    JSONObject first = (JSONObject) results.get(0);
                    JSONArray array = first.getJSONArray("address_components");
                    String neighborhood = null, locality = null;
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject component = null;
                        if(array.getJSONObject(i).getJSONArray("types") != null)  {
                            component = array.getJSONObject(i);
                        } else {
                            continue;
                        }
                        JSONArray types = component.getJSONArray("types");
                        for(int j = 0; j < types.length(); j++) {
                            String type = types.getString(j);
                            if("neighborhood".equals(type)) {
                                neighborhood = component.getString("long_name");
                            } else if("locality".equals(type)) {
                                locality = component.getString("long_name");
                            }
                        }
                    }
                    if(neighborhood != null) {
                        handler.onComplete(neighborhood, null);
                    } else if(locality != null) {
                        handler.onComplete(locality, null);
                    } else {
                        handler.onComplete(null, "Error resolving neighborhood.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(handler != null) {
                        handler.onComplete(null, "Error resolving neighborhood.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                handler.onComplete(null, "Error resolving neighborhood.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handler.onComplete(null, "Error resolving neighborhood.");
            }
        });
    }

    /**
     * A square around the point: corners at km times square root of 2 toward southwest, 225
     * degrees, and northeast, 45 degrees, leave km on each side in each axis, so km 10 puts the
     * corners about 14.14 km away and the box about 20 km across.
     */
    public static LatLngBounds computeBounds(LatLng point, double km) {
        LatLng sw = SphericalUtil.computeOffset(point, Math.sqrt(2.0) * km * 1000, 225);
        LatLng ne = SphericalUtil.computeOffset(point, km * 1000 * Math.sqrt(2.0), 45);
        return new LatLngBounds(sw, ne);
    }


    /**
     * Reads the server config with a default of 20 when the key is absent.
     */
    public static double userSearchRadius() {
        return ParseConfig.getCurrentConfig().getDouble("userSearchRadius", 20L);
    }
    public static double groupSearchRadius() {
        return ParseConfig.getCurrentConfig().getDouble("groupSearchRadius", 20L);
    }
    /**
     * Reads the suggestion count from the server config without a default value.
     */
    public static int groupSuggestCount() {
        return ParseConfig.getCurrentConfig().getInt("groupSuggestionCount");
    }

    /**
     * Returns false at once whenever services are unavailable, while a dialog is shown: Google's
     * own error dialog with request code 2404 when the user can fix it, otherwise a dialog whose
     * Ok finishes the activity.
     */
    public static boolean isGooglePlayServicesAvailable(final Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 2404).show();
            } else {
                new android.support.v7.app.AlertDialog.Builder(activity).setTitle("Google Play Services Not Available")
                        .setMessage("Please install latest version of Google Play Services")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Without READ_CONTACTS the handler receives an empty result with no error; with it, a loader
     * reads phone rows sorted by display name. The activity must be a BaseActivity for the loader
     * manager cast.
     */
    public static void getLocalContacts(final Activity activity, final CompletionHandler<Utils.LocalAndPogoContacts> handler) {
        final Utils.LocalAndPogoContacts contacts = new Utils.LocalAndPogoContacts();
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if(handler != null) {
                handler.onComplete(contacts, null);
            }
            return;
        }

        ((BaseActivity) activity).getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                CursorLoader cursorLoader = new CursorLoader(
                        activity,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone._ID,
                                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                        },
                        null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(Loader loader, Cursor data) {
                // Rows are grouped by LOOKUP_KEY, so a contact with several phone rows becomes one
                // LocalContact holding all its cleaned numbers, and a contact is stored only once
                // it has at least one number.
                HashMap<String, Utils.LocalContact> fullContacts = new HashMap<>();

                int idIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
                int displayNameIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int photoThumbUriIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                if (data.moveToFirst()) {
                    do {
                        String id = data.getString(idIdx);
                        Utils.LocalContact contact = fullContacts.get(id);
                        if (contact == null) {
                            contact = new Utils.LocalContact();
                        }
                        contact.id = id;
                        contact.name = data.getString(displayNameIdx);
                        contact.photoThumbURI = data.getString(photoThumbUriIdx);

                        String number = data.getString(numberIdx);
                        if(!TextUtils.isEmpty(number)) {
                            contact.numbers.add(Utils.cleanPhoneNumber(number));
                        }
                        if(!contact.numbers.isEmpty()) {
                            fullContacts.put(id, contact);
                        }
                    }
                    while (data.moveToNext());
                }

                // The list follows HashMap order, not the sorted cursor order;
                // getLocalAndPogoContacts sorts it afterward.
                contacts.localContacts = new ArrayList<>(fullContacts.values());
                if(handler != null) {
                    handler.onComplete(contacts, null);
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {

            }
        });

    }

    /**
     * The token is compared against lowercased names but is not lowercased itself, so it must be
     * passed in lowercase; it matches at the start of the name or at the start of any later word,
     * so "se" matches "first second". An empty token returns the same lists unfiltered.
     */
    public static LocalAndPogoContacts searchContacts(Utils.LocalAndPogoContacts contacts, final String searchToken) {
        Utils.LocalAndPogoContacts result = new Utils.LocalAndPogoContacts();
        result.pogoUsers = contacts.pogoUsers;
        result.localContacts = contacts.localContacts;
        if(!TextUtils.isEmpty(searchToken)) {
            result.pogoUsers = Utils.filter(result.pogoUsers, new Predicate<ParseObject>() {
                @Override public boolean apply(ParseObject element) {
                    String name = (element.getString("firstName").toLowerCase() + " " + (element.getString("lastName") == null ? "" : element.getString("lastName").toLowerCase()));
                    return name.startsWith(searchToken) || name.contains(" " + searchToken);
                }
            });

            result.localContacts = Utils.filter(result.localContacts, new Predicate<Utils.LocalContact>() {
                @Override public boolean apply(Utils.LocalContact element) {
                    String name = element.name.toLowerCase();
                    return name.startsWith(searchToken) || name.contains(" " + searchToken);
                }
            });
        }
        return result;
    }

    /**
     * Each contact becomes an Invite with its first two words as first and last name and all its
     * numbers; the save is started in the background with no callback, and nothing is saved for an
     * empty list.
     */
    public static void inviteLocalContacts(List<LocalContact> contacts) {
        List<ParseObject> objects = new ArrayList<>();
        for(Utils.LocalContact contact : contacts) {
            ParseObject invite = ParseObject.create("Invite");
            String[] splitName = contact.name.split(" ");
            // Splitting on a space yields no parts only for a name made of spaces alone, and such
            // contacts are skipped.
            if(splitName.length == 0) { continue; }

            invite.put("firstName", splitName[0]);
            if(splitName.length > 1) {
                invite.put("lastName", splitName[1]);
            }
            invite.put("phoneNumbers", contact.numbers);
            objects.add(invite);
        }
        if(!objects.isEmpty()) {
            ParseObject.saveAllInBackground(objects);
        }
    }

    public static void sortParseObjects(List<ParseObject> list) {
        // The order is ascending by first name and case-insensitive, and a null name compares
        // equal to anything.
        Collections.sort(list, new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject o1, ParseObject o2) {
                String name1 = Utils.firstName(o1), name2 = Utils.firstName(o2);
                if(name1 != null && name2 != null) {
                    return name1.compareToIgnoreCase(name2);
                }
                return 0;
            }
        });
    }
    /**
     * Rides on exactly the same date instant are ordered by time when both have one; every other
     * pair is ordered by date, earliest first.
     */
    public static void sortRidesAscending(List<ParseObject> rides) {
        Collections.sort(rides, new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject o1, ParseObject o2) {
                if(o1.getDate("date").equals(o2.getDate("date")) && o2.getDate("time") != null && o1.getDate("time") != null) {
                    return o1.getDate("time").compareTo(o2.getDate("time"));
                } else {
                    return o1.getDate("date").compareTo(o2.getDate("date"));
                }
            }
        });
    }

    /**
     * Same rules as sortRidesAscending with every comparison reversed, latest first.
     */
    public static void sortRidesDescending(List<ParseObject> rides) {
        Collections.sort(rides, new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject o1, ParseObject o2) {
                if(o1.getDate("date").equals(o2.getDate("date")) && o2.getDate("time") != null && o1.getDate("time") != null) {
                    return o2.getDate("time").compareTo(o1.getDate("time"));
                } else {
                    return o2.getDate("date").compareTo(o1.getDate("date"));
                }
            }
        });
    }

    /**
     * Case-insensitive by name; a null name compares equal to anything.
     */
    public static void sortLocalContacts(List<LocalContact> list) {
        Collections.sort(list, new Comparator<LocalContact>() {
            @Override
            public int compare(LocalContact o1, LocalContact o2) {
                String str2 = o2.name, str1 = o1.name;
                if(str1 != null && str2 != null) {
                    return str1.compareToIgnoreCase(str2);
                }
                return 0;
            }
        });
    }

    //Check for registered contacts and filtered normal contacts
    public static void getLocalAndPogoContacts(final Activity activity, final CompletionHandler<LocalAndPogoContacts> handler) {
        // Loads device contacts first, then asks the GetUsersFromPhoneContacts cloud function
        // which numbers belong to registered users; with no numbers at all, a fresh empty result
        // is returned without calling the server.
        getLocalContacts(activity, new CompletionHandler<LocalAndPogoContacts>() {
            @Override
            public void onComplete(final LocalAndPogoContacts contacts, Object error) {
                if(error != null && handler != null) {
                    handler.onComplete(null, error);
                }

                final Map<String, Object> params = new HashMap<String, Object>();
                List<String> phoneNumbers = new ArrayList<>();
                for(LocalContact contact : contacts.localContacts) {
                    for(String number : contact.numbers) {
                        // The numbers are already cleaned by getLocalContacts, and cleaning again
                        // leaves them unchanged, since 11-digit numbers are not prefixed twice.
                        phoneNumbers.add(Utils.cleanPhoneNumber(number));
                    }
                }
                if(phoneNumbers.isEmpty()) {
                    if(handler != null) {
                        handler.onComplete(new LocalAndPogoContacts(), null);
                    }
                    return;
                }
                params.put("phoneNumbers", phoneNumbers);
                ParseCloud.callFunctionInBackground("GetUsersFromPhoneContacts", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, com.parse.ParseException e) {

                        // On success the registered users are sorted and attached to the contacts
                        // object, which is what the handler finally receives; on a cloud error the
                        // contacts come back unmatched, with an empty pogoUsers list, alongside
                        // the error.
                        LocalAndPogoContacts output = new LocalAndPogoContacts();
                        if(e == null) {
                            HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                            List<String> registeredNumbers = (ArrayList<String>) resultMap.get("matchedPhoneNumbers");

                            output.pogoUsers = (ArrayList<ParseObject>) resultMap.get("publicUsers");
                            if(output.pogoUsers == null) { output.pogoUsers = new ArrayList<>(); }
                            sortParseObjects(output.pogoUsers);
                            contacts.pogoUsers = output.pogoUsers;

                            //Filter out all other registered contacts
                            for(int i = 0; i < contacts.localContacts.size(); i++) {
                                for(int j = 0; j < registeredNumbers.size(); j++) {
                                    if(contacts.localContacts.get(i).numbers.contains(registeredNumbers.get(j))) {
                                        // Stepping i back after removal makes the loop look again
                                        // at the contact that shifted into slot i, so neighbouring
                                        // matches are not skipped.
                                        contacts.localContacts.remove(i--);
                                        break;
                                    }
                                }
                            }
                            sortLocalContacts(contacts.localContacts);
                        }

                        if(handler != null) {
                            handler.onComplete(contacts, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * The cloud function receives the user list and returns one chat object, which is passed on
     * with any error.
     */
    public static void getChatForUsers(List<String> users, final CompletionHandler<ParseObject> completionHandler) {
        ParseCloud.callFunctionInBackground("GetChatForUsers", new HashMap<String, Object>() {{
            put("users", users);
        }}, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                completionHandler.onComplete(object, e);
            }
        });
    }

    /**
     * Only the first chat in "to" is used; a missing or empty list gives null.
     */
    public static List<ParseObject> getOthersInChatThread(ParseObject chatThread) {
        List<ParseObject> chats = chatThread.getList("to");
        if(chats == null || chats.isEmpty()) {
            return null;
        }

        return getOthersInChat(chats.get(0));
    }

    /**
     * Null when the chat has no publicMembers; otherwise a new list of the members for which isMe
     * is false.
     */
    public static List<ParseObject> getOthersInChat(ParseObject chat) {
        List<ParseObject> others = chat.<ParseObject>getList("publicMembers");
        if(others == null) {
            return null;
        }
        return (List<ParseObject>) filter(others, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject element) {
                return !isMe(element);
            }
        });
    }

    /**
     * Returns a new list of the matching elements in iteration order; the input is not modified.
     */
    public static <ObjectType> List<ObjectType> filter(Collection<ObjectType> collection, Predicate<ObjectType> predicate) {
        List<ObjectType> output = new ArrayList<>();
        for(ObjectType obj : collection) {
            if(predicate.apply(obj)) {
                output.add(obj);
            }
        }
        return output;
    }

    /**
     * Returns the first match, or null when there is none, so a null element that matches looks
     * the same as no match.
     */
    public static <ObjectType> ObjectType find(Collection<ObjectType> collection, Predicate<ObjectType> predicate) {
        for(ObjectType obj : collection) {
            if(predicate.apply(obj)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Index of the first match, or -1 when nothing matches.
     */
    public static <ObjectType> int indexOf(List<ObjectType> collection, Predicate<ObjectType> predicate) {
        for(int i = 0; i < collection.size(); i++) {
            if(predicate.apply(collection.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops at the first match.
     */
    public static <ObjectType> boolean contains(Collection<ObjectType> collection, Predicate<ObjectType> predicate) {
        for(ObjectType obj : collection) {
            if(predicate.apply(obj)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Removes every match in place; stepping i back after each removal re-checks the element that
     * shifted into that slot, so [x, x, y] without x becomes [y].
     */
    public static <ObjectType> void remove(List<ObjectType> collection, Predicate<ObjectType> predicate) {
        for(int i = 0; i < collection.size(); i++) {
            if(predicate.apply(collection.get(i))) {
                collection.remove(i--);
            }
        }
    }

    /**
     * Exact class-name match; a null input gives an empty list.
     */
    public static List<ParseObject> filterForParseObjectClass(Collection<ParseObject> list, final String className) {
        List<ParseObject> output = new ArrayList<>();
        if(list == null) { return output; }
        for(ParseObject obj : list) {
            if(obj.getClassName().equals(className)) {
                output.add(obj);
            }
        }
        return output;
    }

    /**
     * Objects that were never saved contribute null ids, keeping the output the same length as the
     * input.
     */
    public static List<String> objectIds(Collection<ParseObject> list) {
        List<String> output = new ArrayList<>();
        if(list == null) { return output; }
        for(ParseObject obj : list) {
            output.add(obj.getObjectId());
        }
        return output;
    }

    /**
     * Objects that lack the key are skipped, so the output can be shorter than the input; the
     * unchecked cast means a wrong ValueType fails only when the element is used.
     */
    public static <ValueType> List<ValueType> valueForKey(Collection<ParseObject> collection, String key) {
        List<ValueType> output = new ArrayList<>();
        if(collection == null) { return output; }

        for(ParseObject obj : collection) {
            if(obj.containsKey(key)) {
                output.add((ValueType) obj.get(key));
            }
        }
        return output;
    }

    /**
     * Matches by object id rather than by reference, so two instances of the same saved row count
     * as equal.
     */
    public static boolean containsParseObject(Collection<ParseObject> list, ParseObject object) {
        if(list == null) { return false; }
        for(ParseObject obj : list) {
            if(object.getObjectId().equals(obj.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares each invite's "user" with the object through areSameUser, so a PublicUser and its
     * ParseUser both match.
     */
    public static boolean containsPendingInvite(List<ParseObject> pendingInvites, ParseObject object) {
        if(pendingInvites == null || object == null) { return false; }
        for(ParseObject invite : pendingInvites) {
            if(Utils.areSameUser(invite.getParseObject("user"), object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either an id match or the same underlying user counts, so a PublicUser in the list matches
     * the ParseUser it points to.
     */
    public static boolean containsParseObjectDeepCheckUser(Collection<ParseObject> list, ParseObject object) {
        for(ParseObject obj : list) {
            if(object.getObjectId().equals(obj.getObjectId())) {
                return true;
            }
            if(Utils.areSameUser(obj, object)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Each PublicUser is replaced by its "user" pointer before comparing ids, so a PublicUser and
     * the ParseUser it points to are the same user; a missing side gives false.
     */
    public static boolean areSameUser(ParseObject p1, ParseObject p2) {
        if(p1 == null || p2 == null) { return false; }
        if(p1.getClassName().equals("PublicUser")) { p1 = p1.getParseObject("user"); }
        if(p2.getClassName().equals("PublicUser")) { p2 = p2.getParseObject("user"); }
        return p1 != null && p2 != null && p1.getObjectId().equals(p2.getObjectId());
    }

    /**
     * Removes only the first element with the same object id and returns immediately, since
     * continuing the for-each after a removal would throw ConcurrentModificationException.
     */
    public static void removeParseObject(Collection<ParseObject> list, ParseObject object) {
        for(ParseObject obj : list) {
            if(object.getObjectId().equals(obj.getObjectId())) {
                list.remove(obj);
                return;
            }
        }
    }

    /**
     * Applies copy to every element, so each result has no object id.
     */
    public static List<ParseObject> clone(Collection<ParseObject> parseObjects) {
        List<ParseObject> output = new ArrayList<>();
        for(ParseObject object : parseObjects) {
            output.add(copy(object));
        }
        return output;
    }

    /**
     * Puts every key into a new object of the same class and clears the object id, so saving it
     * creates a new row instead of updating the source.
     */
    public static ParseObject copy(ParseObject object) {
        ParseObject newObject = new ParseObject(object.getClassName());
        for(String key : object.keySet()) {
            newObject.put(key, object.get(key));
        }
        newObject.setObjectId(null);
        return newObject;
    }

    /**
     * Returns the text before the first comma; only an address made of commas alone splits into no
     * parts, and then the input is returned unchanged.
     */
    public static String addressName(String address) {
        if(TextUtils.isEmpty(address)) { return ""; }
        String[] parts = address.split(",");
        if(parts.length != 0) {
            return parts[0];
        }
        return address;
    }

    /**
     * Splits on ", " and, for more than three parts, drops the last; the first part is returned
     * alone and the rest rejoined, so "A, B, C, D" gives "A" and "B, C".
     */
    public static String[] stripAddressAndSplit(String address) {
        List<String> parts = new ArrayList<>(Arrays.asList(address.split(", ")));
        // Drop the trailing part (country) of long addresses
        if(parts.size() > 3) {
            parts.remove(parts.size() - 1);
        }
        if(parts.isEmpty()) {
            return new String[]{"", ""};
        }
        String rest = "";
        for(int i = 1; i < parts.size() - 1; i++) {
            rest += parts.get(i) + ", ";
        }
        rest += parts.get(parts.size() - 1);
        return new String[]{parts.get(0), rest};
    }

    /**
     * Same trailing-part drop as stripAddressAndSplit, then rejoins everything with ", ", so "A,
     * B, C, D" becomes "A, B, C" while three parts or fewer are kept whole.
     */
    public static String stripAddress(String address) {
        List<String> parts = new ArrayList<>(Arrays.asList(address.split(", ")));
        if(parts.size() > 3) {
            parts.remove(parts.size() - 1);
        }
        String output = "";
        for(int i = 0; i < parts.size() - 1; i++) {
            output += parts.get(i) + ", ";
        }
        return parts.size() != 0 ? output + parts.get(parts.size() - 1) : output;
    }

    /**
     * Red when there is no driver, blue with "You are driving" when the driver is the current
     * user, otherwise blue with the driver's first name.
     */
    public static RideStatusTextAndColor getDriverStateFromRide(Context context, ParseObject ride) {
        ParseObject driver = ride.getParseObject("driver");
        if(driver == null) {
            return new RideStatusTextAndColor("Driver needed", ContextCompat.getColor(context, R.color.colorRed));
        }
        if(isMe(driver)) {
            return new RideStatusTextAndColor("You are driving", ContextCompat.getColor(context, R.color.colorBlue));
        }
        return new RideStatusTextAndColor(firstName(driver) + " is driving", ContextCompat.getColor(context, R.color.colorBlue));
    }

    /**
     * Decides in order: no driver, started ride at status 2, finished ride at status 3, then the
     * driver's view, then the rider's view. A rider with nothing pending, nothing approved and a
     * ride that is not full gets null, which callers must handle.
     */
    public static RideStatusTextAndColor getRideStatus(Context context, ParseObject ride) {
        ParseObject driver = ride.getParseObject("driver");
        if(driver == null) {
            return new RideStatusTextAndColor("Driver needed", "All riders pending",
                    ContextCompat.getColor(context, R.color.colorRed));
        }
        int status = ride.getInt("status");
        if(status == 2) {
            return new RideStatusTextAndColor("Ride started", ContextCompat.getColor(context, R.color.colorGreen));
        }
        if(status == 3) {
            return new RideStatusTextAndColor("Ride complete", ContextCompat.getColor(context, R.color.colorGreen));
        }
        List<ParseObject> segments = getSegmentsFromRide(ride);
        List<ParseObject> pendingSegments = filter(segments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject element) {
                return element.getInt("status") == 0;
            }
        });
        if(isMe(driver)) {
            // The driver is told about pending requests only while the ride is not full; a full
            // ride shows "Ride is full" as the second line instead.
            if(!ride.getBoolean("full") && !pendingSegments.isEmpty()) {
                return new RideStatusTextAndColor("You have pending ride requests",
                        ContextCompat.getColor(context, R.color.colorOrange));
            }
            return new RideStatusTextAndColor("You are driving",
                    ride.getBoolean("full") ? "Ride is full" : "No ride requests pending",
                    ContextCompat.getColor(context, R.color.colorBlue));
        }
        int myPendingCount = filter(pendingSegments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject element) {
                return isMe(element.getParseObject("parent"));
            }
        }).size();
        int myApprovedCount = filter(segments, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject element) {
                return isMe(element.getParseObject("parent")) && element.getInt("status") == 1;
            }
        }).size();
        // A full ride with the rider's segments still pending means those requests cannot be
        // accepted, so this message takes precedence over the pending count.
        if(ride.getBoolean("full") && myPendingCount != 0) {
            return new RideStatusTextAndColor("Ride is full - request declined",
                    ContextCompat.getColor(context, R.color.colorOrange));
        }
        if(myPendingCount != 0) {
            // The count is pluralized, so two pending segments read "You have 2 riders pending".
            return new RideStatusTextAndColor("You have " + myPendingCount + " rider" + (myPendingCount == 1 ? "" : "s") + " pending",
                    ContextCompat.getColor(context, R.color.colorOrange));
        }
        if(myApprovedCount != 0) {
            return new RideStatusTextAndColor("Your rider(s) are approved",
                    ContextCompat.getColor(context, R.color.colorGreen));
        }
        if(ride.getBoolean("full")) {
            return new RideStatusTextAndColor("Ride is full", ContextCompat.getColor(context, R.color.colorOrange));
        }
        return null;
    }

    /**
     * Upcoming mode keeps statuses 0 to 2 dated today or later; past mode keeps status 3 at any
     * date. Each mode ORs rides the user is parent or driver of, rides the user is driving at
     * status 2, and rides containing one of the user's segments.
     */
    public static ParseQuery<ParseObject> getRidesQuery(boolean past) {
        Date today = dateOnly(new Date());
        List<Object> statuses = new ArrayList<>();
        if(past) {
            statuses.add(3);
        } else {
            statuses.add(0);
            statuses.add(1);
            statuses.add(2);
        }
        // Segments are Ride rows of type 1, so this subquery finds the current user's own segments
        // with the same status and date limits.
        ParseQuery<ParseObject> segmentQuery = new ParseQuery<>("Ride").whereEqualTo("parent", ParseUser.getCurrentUser())
                .whereContainedIn("status", statuses).whereEqualTo("type", 1);
        if(!past) {
            segmentQuery.whereGreaterThanOrEqualTo("date", today);
        }
        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        ParseQuery<ParseObject> parentQuery = ParseQuery.getQuery("Ride").whereEqualTo("parent", ParseUser.getCurrentUser());
        ParseQuery<ParseObject> driverQuery = ParseQuery.getQuery("Ride").whereEqualTo("driver", ParseUser.getCurrentUser());
        ParseQuery<ParseObject> segmentRideQuery = ParseQuery.getQuery("Ride").whereMatchesQuery("segments", segmentQuery);
        if(!past) {
            parentQuery.whereGreaterThanOrEqualTo("date", today);
            driverQuery.whereGreaterThanOrEqualTo("date", today);
            segmentRideQuery.whereGreaterThanOrEqualTo("date", today);
        }
        queries.add(parentQuery);
        queries.add(driverQuery);
        // This branch has no date limit, so a ride the user is driving that is at status 2 appears
        // in upcoming mode even when its date is before today; in past mode the outer status
        // filter excludes it.
        queries.add(ParseQuery.getQuery("Ride").whereEqualTo("driver", ParseUser.getCurrentUser())
                .whereEqualTo("status", 2).whereEqualTo("type", 0));
        queries.add(segmentRideQuery);
        // The outer filters keep only type 0 rows, whole rides rather than segments, with an
        // allowed status.
        ParseQuery<ParseObject> query = ParseQuery.or(queries).whereContainedIn("status", statuses).whereEqualTo("type", 0);
        if(past) {
            query.addDescendingOrder("date");
            query.addDescendingOrder("time");
        } else {
            query.addAscendingOrder("date");
            query.addAscendingOrder("time");
        }
        query.include("driver").include("segments");
        // Results are capped at 1000 rides, and driver and segments are fetched with them.
        query.setLimit(1000);
        return query;
    }

    /**
     * "_User" is Parse's class for users; PublicUsers are replaced by their "user" pointer, other
     * classes are skipped, and a PublicUser without a user adds a null.
     */
    public static List<ParseObject> getUsers(List<ParseObject> parseObjects) {
        List<ParseObject> output = new ArrayList<>();
        for(ParseObject obj : parseObjects) {
            if(obj.getClassName().equals("PublicUser")) {
                output.add(obj.getParseObject("user"));
            } else if(obj.getClassName().equals("_User")) {
                output.add(obj);
            }
        }
        return output;
    }
    /**
     * The inverse of getUsers: PublicUsers are kept, users are replaced by their "publicUser"
     * pointer, and other classes are skipped.
     */
    public static List<ParseObject> getPublicUsers(List<ParseObject> parseObjects) {
        List<ParseObject> output = new ArrayList<>();
        for(ParseObject obj : parseObjects) {
            if(obj.getClassName().equals("PublicUser")) {
                output.add(obj);
            } else if(obj.getClassName().equals("_User")) {
                output.add(obj.getParseObject("publicUser"));
            }
        }
        return output;
    }
    /**
     * Fills a new unsaved Ride from the optional pickup, drop-off, date, time and drivers; drivers
     * are reduced to their user objects, and isPickup is always true.
     */
    public static ParseObject createRide(Location pickupLocation, Location dropoffLocation, Date date, Date time, List<ParseObject> drivers) {


        ParseObject ride = ParseObject.create("Ride");
        String pickup = "", dropoff = "";

        if(pickupLocation != null) {
            ride.put("pickupAddress", pickupLocation.address);
            ride.put("from", pickupLocation.geoPoint);
            ride.put("pickupPlace", pickupLocation.place);

            // The address's text before the first comma becomes the short pickup name used in the
            // title.
            String[] pickupParts = pickupLocation.address.split(",");
            if(pickupParts.length > 0) {
                pickup = pickupParts[0];
            }
        }

        if(dropoffLocation != null) {
            ride.put("dropOffAddress", dropoffLocation.address);
            final Location local = dropoffLocation;
            ride.put("to", new HashMap<String, Object>() {{
                put("latitude", local.geoPoint.getLatitude());
                put("longitude", local.geoPoint.getLongitude());
            }});
            ride.put("dropOffPlace", dropoffLocation.place);

            String[] dropoffParts = dropoffLocation.address.split(",");
            if(dropoffParts.length > 0) {
                dropoff = dropoffParts[0];
            }
        }

        ride.put("isPickup", true);

        if(time != null) {
            ride.put("time", time);
        }
        if(date != null) {
            ride.put("date", date);
        }
        if(drivers != null) {
            ride.put("drivers", Utils.getUsers(drivers));
        }

        if(TextUtils.isEmpty(ride.getString("title"))) {
            // The title falls back in order: "X to Y" when both names exist, then "From X", then
            // "To Y", then "Ride on" with the date, then just "Ride".
            if(pickup.length() != 0 && dropoff.length() != 0) {
                ride.put("title", pickup + " to " + dropoff);
            } else if(pickup.length() != 0) {
                ride.put("title", "From " + pickup);
            } else if(dropoff.length() != 0) {
                ride.put("title", "To " + dropoff);
            } else if(date != null) {
                ride.put("title", "Ride on " + Utils.friendlyDateNoYear(date));
            } else {
                ride.put("title", "Ride");
            }
        }
        return ride;
    }

    /**
     * Copies only the route-like keys that are set, so date, driver, segments and status are left
     * out and the result is a new unsaved Ride.
     */
    public static ParseObject copyRide(ParseObject ride) {
        ParseObject output = ParseObject.create("Ride");
        List<String> keys = new ArrayList<String>() {{
            add("title"); add("time"); add("pickupAddress"); add("from"); add("pickupPlace");
            add("dropOffAddress"); add("to"); add("dropOffPlace"); add("isPickup"); }};
        for(String key : keys) {
            if(ride.get(key) != null) {
                output.put(key, ride.get(key));
            }
        }
        return output;
    }
    /**
     * Marks the copy as type 1, a segment row, and copies its date, children and notes along with
     * the location and time keys.
     */
    public static ParseObject copySegment(ParseObject ride) {
        ParseObject output = ParseObject.create("Ride");
        output.put("type", 1);
        List<String> keys = new ArrayList<String>() {{
            add("date"); add("children");
            add("time"); add("pickupAddress"); add("from"); add("pickupPlace");
            add("dropOffAddress"); add("to"); add("dropOffPlace"); add("notes"); }};
        for(String key : keys) {
            if(ride.get(key) != null) {
                output.put(key, ride.get(key));
            }
        }
        return output;
    }

    /**
     * Groups and users get a title, description, canonical id and metadata naming the class and
     * id; any other class returns an empty object. For a user the PublicUser's id is shared, and
     * that pointer must be set.
     */
    public static BranchUniversalObject createShareObject(ParseObject object) {
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();

        if(object.getClassName().equals("Group")) {
            branchUniversalObject
                .setTitle("Join my group on Pogo so we can share rides for the kids!")
                .setCanonicalIdentifier("group/" + object.getObjectId())
                .setContentDescription("Pogo is a FREE app that helps parents take the stress out of carpooling")
                .addContentMetadata("objectClass", object.getClassName())
                .addContentMetadata("objectId", object.getObjectId());
        } else if(object instanceof ParseUser) {
            branchUniversalObject
                .setTitle("Come carpool with me on Pogo!")
                .setContentDescription("Pogo is a FREE app that helps parents take the stress out of carpooling")
                .setCanonicalIdentifier("user/" + object.getParseObject("publicUser").getObjectId())
                .addContentMetadata("objectClass", "PublicUser")
                .addContentMetadata("objectId", object.getParseObject("publicUser").getObjectId());
        }

        return branchUniversalObject;
    }

    /**
     * Prefills the body with the app version, the SDK level and, when logged in, the user's object
     * id, then opens the mail chooser.
     */
    public static void sendFeedback(Context context) {
        String emailAddresses[] = new String[] {
                "support@carpool.example"
        };
        String body = "Platform: Android" +
                "\nVersion: " + MyApplication.packageInfo.versionName +
                "\nOS Version : " + Build.VERSION.SDK_INT + (ParseUser.getCurrentUser() != null ? "\nUserId: " + ParseUser.getCurrentUser().getObjectId() : "") +
                "\n\n\n----------------\n\n" +
                "Please enter any feedback here." ;
        Utils.sendEmail(context, "Pogo Feedback", body, emailAddresses);
    }

    /**
     * "sessionStart" holds the end of a 30-minute window; launches inside it are ignored, so with
     * a counted start at minute 0 a launch at minute 20 is not counted and one at minute 40 is.
     */
    public static void startSession(Context context) {
        Date lastSessionDate = new Date(context.getSharedPreferences("session", Context.MODE_PRIVATE).getLong("sessionStart", 0));
        if((new Date()).before(lastSessionDate)) { return; }
        context.getSharedPreferences("session", Context.MODE_PRIVATE)
                .edit().putLong("sessionStart", Utils.dateAddMinutes(new Date(), 30).getTime()).apply();
        int launchCount = context.getSharedPreferences("rate", Context.MODE_PRIVATE).getInt("launchCount", 0);
        context.getSharedPreferences("rate", Context.MODE_PRIVATE).edit().putInt("launchCount", launchCount + 1).apply();
    }

    /**
     * Never prompts again after "rated" or "noThanks" is stored. When the boolean argument is
     * false, at least three counted launches are needed; when true, the count is not checked.
     * Prompts are spaced at least three days apart.
     */
    public static void promptReview(final Context context, boolean onlyPromptIfExecutedAtLeastSpecifiedTimes) {
        final BaseActivity activity = getBaseActivity(context);
        if(activity == null) { return; }

        if(context.getSharedPreferences("rate", Context.MODE_PRIVATE).contains("rated") ||
            context.getSharedPreferences("rate", Context.MODE_PRIVATE).contains("noThanks")) {
            return;
        }

        if(!onlyPromptIfExecutedAtLeastSpecifiedTimes) {
            if(context.getSharedPreferences("rate", Context.MODE_PRIVATE).getInt("launchCount", 0) < 3) {
                return;
            }
        }

        Date nextReminder = new Date(context.getSharedPreferences("rate", Context.MODE_PRIVATE).getLong("nextAsk", 0));
        // The next reminder is stored before the dialog is shown, so dismissing it or choosing
        // "Remind me later" still waits three days; on the first run nextAsk defaults to 0, the
        // epoch, so the check passes.
        if(!(new Date()).before(nextReminder)) {
            context.getSharedPreferences("rate", Context.MODE_PRIVATE)
                    .edit().putLong("nextAsk", Utils.dateAddDays(new Date(), 3).getTime()).apply();
        } else {
            return;
        }

        BetterAlertDialog dialog = new BetterAlertDialog().setTitle("Do you love Pogo?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BetterAlertDialog moreDialog = new BetterAlertDialog().setTitle("Thank You!")
                                .setMessage("We are happy to hear that you're enjoying Pogo. Would you take a moment and rate us on Google Play?")
                                .setItems(new String[]{"Rate this app", "Remind me later", "No thanks"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        if (which == 0) {
                                            // Opens the store listing and records the time under
                                            // "rated", which stops all later prompts.
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torratec.pogo")));
                                            context.getSharedPreferences("rate", Context.MODE_PRIVATE).edit().putLong("rated", (new Date()).getTime()).apply();
                                        } else if (which == 2) {
                                            context.getSharedPreferences("rate", Context.MODE_PRIVATE).edit().putBoolean("noThanks", true).apply();
                                        }
                                    }
                                });
                        moreDialog.show(activity.getSupportFragmentManager(), "rate");
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        BetterAlertDialog moreDialog = new BetterAlertDialog()
                                .setTitle("We'd love to get your feedback")
                                .setMessage("Your feedback will help us make Pogo better. Please take a moment and send us your thoughts.")
                                .setItems(new String[]{"Send feedback", "No thanks"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        if (which == 0) {
                                            sendFeedback(context);
                                        }
                                    }
                                });
                        moreDialog.show(activity.getSupportFragmentManager(), "feedback");
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "rate_prompt");
    }

    /**
     * Runs in stages across calls: the first call builds and connects the client and returns;
     * onConnected calls this method again; calls made while the client is still connecting return;
     * once connected, permission is checked and updates are registered.
     */
    public static void startLocationUpdates(final Activity activity, final ParseObject ride) {
        if(ride == null) { return; }
        // Only the driver of a started ride, status 2, is tracked; for anyone else the ride's
        // tracking is stopped instead.
        if(!isMe(ride.getParseObject("driver")) || ride.getInt("status") != 2) {
            stopLocationUpdates(ride);
            return;
        }
        LocationService.addObjectId(ride.getObjectId());

        //Request location
        if(locationGoogleApiClient == null) {
            locationGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            startLocationUpdates(activity, ride);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.d("Location", "Google location client failed connection");
                        }
                    })
                    .build();
            locationGoogleApiClient.connect();
            return;
        } else if(!locationGoogleApiClient.isConnected()) {
            return;
        }

        //Check for permissions and start location service
        if(locationPendingIntent == null)
        checkRequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, "Access Location", "Pogo needs permission to access your location. " +
                        "Your location is shared with participants of rides that you are driving",
                new Utils.Completion() {
                    // Reached only when no PendingIntent existed at the time of the call, so
                    // updates are registered once while tracking is active.
                    @Override
                    public void onSuccess() {
                        LocationRequest locationRequest = new LocationRequest();
                        locationRequest.setInterval(30000);
                        // The fastest interval comes from the "rideupdateInterval" config value in
                        // seconds, default 2, giving 2000 ms, while the normal interval is 30
                        // seconds.
                        locationRequest.setFastestInterval((long) (ParseConfig.getCurrentConfig().getDouble("rideupdateInterval", 2) * 1000));
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        Intent locationService = new Intent(activity, LocationService.class);
                        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
                        // service intent, so one registration delivers updates to LocationService.
                        locationPendingIntent = PendingIntent.getService(activity, 0, locationService, PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            LocationServices.FusedLocationApi.requestLocationUpdates(locationGoogleApiClient, locationRequest, locationPendingIntent);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        Log.d("Location", "Cannot start Location Service : Permission failure");
                    }
                });
    }

    /**
     * Teardown happens only when LocationService.removeObjectId returns true for the ride; then
     * updates are removed and both static fields are nulled, so the next start rebuilds from
     * scratch.
     */
    public static void stopLocationUpdates(ParseObject ride) {
        if(LocationService.removeObjectId(ride.getObjectId())) {
            if(locationPendingIntent != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(locationGoogleApiClient, locationPendingIntent);
                locationPendingIntent = null;
            }
            if(locationGoogleApiClient != null) {
                locationGoogleApiClient.disconnect();
                locationGoogleApiClient = null;
            }
        }
    }

    /**
     * True when the ride or any of its segments has a pickup or drop-off address, or when the ride
     * has a currentLocation.
     */
    public static boolean hasLocations(ParseObject ride) {
        if(!TextUtils.isEmpty(ride.getString("pickupAddress")) || !TextUtils.isEmpty(ride.getString("dropOffAddress"))) {
            return true;
        }
        for(ParseObject segment : getSegmentsFromRide(ride)) {
            if(!TextUtils.isEmpty(segment.getString("pickupAddress")) || !TextUtils.isEmpty(segment.getString("dropOffAddress"))) {
                return true;
            }
        }
        return ride.containsKey("currentLocation");
    }

    /**
     * Edits a Route object through chained setters; the private constructor makes create the only
     * entry point, and get fills in the title before returning the same object.
     */
    public static class RouteBuilder {
        ParseObject route;
        private RouteBuilder() {}

        public static RouteBuilder create(ParseObject route) {
            RouteBuilder builder = new RouteBuilder();
            // A null route starts a new unsaved Route; otherwise the given object is edited in
            // place.
            builder.route = route == null ? ParseObject.create("Route") : route;
            return builder;
        }

        /**
         * An empty title removes the key, so get fills in the type-based default title.
         */
        public RouteBuilder setTitle(String title) {
            if(TextUtils.isEmpty(title)) {
                route.remove("title");
            } else {
                route.put("title", title);
            }
            return this;
        }

        /**
         * The three pickup keys are set or removed together, the same as setSegmentPickup.
         */
        public RouteBuilder setPickup(Location location) {
            if(location != null) {
                route.put("pickupAddress", location.address);
                route.put("from", location.geoPoint);
                route.put("pickupPlace", location.place);
            } else {
                route.remove("pickupAddress");
                route.remove("from");
                route.remove("pickupPlace");
            }
            return this;
        }

        /**
         * Stores the drop-off coordinates as a latitude/longitude map under "to", matching
         * setSegmentDropoff and createRide.
         */
        public RouteBuilder setDropoff(final Location location) {
            if(location != null) {
                route.put("dropOffAddress", location.address);
                route.put("to", new HashMap<String, Object>() {{
                    put("latitude", location.geoPoint.getLatitude());
                    put("longitude", location.geoPoint.getLongitude());
                }});
                route.put("dropOffPlace", location.place);
            } else {
                route.remove("dropOffAddress");
                route.remove("to");
                route.remove("dropOffPlace");
            }
            return this;
        }

        /**
         * Clamps to 0..2, so 5 becomes 2 and -1 becomes 0, the three cases defaultRouteTitle
         * distinguishes.
         */
        public RouteBuilder setType(int type) {
            type = Math.min(Math.max(type, 0), 2);
            route.put("type", type);
            return this;
        }

        /**
         * The i-th button maps to dayKeys[i], Monday first; setting riding days removes
         * daysDriving, so only one of the two lists remains.
         */
        public RouteBuilder setRideDays(SelectionGroup group) {
            List<String> daysRiding = new ArrayList<>();
            int i = 0;
            for(ToggleButton button : group.getAll()) {
                if(button.isSelected()) {
                    daysRiding.add(dayKeys[i]);
                }
                i += 1;
            }
            route.put("daysRiding", daysRiding);
            route.remove("daysDriving");

            return this;
        }
        /**
         * Mirror of setRideDays: fills daysDriving and removes daysRiding.
         */
        public RouteBuilder setDriveDays(SelectionGroup group) {
            List<String> daysDriving = new ArrayList<>();
            int i = 0;
            for(ToggleButton button : group.getAll()) {
                if(button.isSelected()) {
                    daysDriving.add(dayKeys[i]);
                }
                i += 1;
            }
            route.put("daysDriving", daysDriving);
            route.remove("daysRiding");

            return this;
        }

        /**
         * Days selected in includeGroup are kept; for each kept day, option 0 means riding, option
         * 1 driving, and any other index means both. Option keys must be dayKeys strings, such as
         * "Mon", to match.
         */
        public RouteBuilder setCommitment(SelectionGroup includeGroup, HashMap<String, SelectionGroup> options) {
            List<String> daysUsed = new ArrayList<>();
            int i = 0;
            for(ToggleButton button : includeGroup.getAll()) {
                if(button.isSelected()) {
                    daysUsed.add(dayKeys[i]);
                }
                i += 1;
            }
            List<List<String>> commitments = new ArrayList<List<String>>() {{
                add(new ArrayList<String>()); add(new ArrayList<String>()); add(new ArrayList<String>());
            }};
            List<String> driving = new ArrayList<>(), riding = new ArrayList<>();

            // Days are visited in HashMap key order, so the stored lists follow that order, not
            // Monday-first order.
            for(String day : options.keySet()) {
                SelectionGroup dayOption = options.get(day);
                if(daysUsed.contains(day)) {
                    int index = dayOption.getFirstSelectedIndex();
                    if (index == 0) {
                        riding.add(day);
                    } else if (index == 1) {
                        driving.add(day);
                    } else {
                        riding.add(day); driving.add(day);
                    }
                }
            }

            route.put("daysRiding", riding);
            route.put("daysDriving", driving);
            return this;
        }

        /**
         * Null removes the time so formatTimeForRoute shows nothing.
         */
        public RouteBuilder setTime(Date time) {
            if(time == null) {
                route.remove("time");
            } else {
                route.put("time", time);
            }
            return this;
        }

        /**
         * At least one seat is stored, so 0 or a negative number becomes 1.
         */
        public RouteBuilder setSeats(int seats) {
            route.put("seats", Math.max(seats, 1));
            return this;
        }

        public RouteBuilder setAbout(String about) {
            route.put("about", about);
            return this;
        }

        public RouteBuilder setActive(boolean active) {
            route.put("active", active);
            return this;
        }

        public RouteBuilder setIsPickup(boolean isPickup) {
            route.put("isPickup", isPickup);
            return this;
        }

        /**
         * Sets the title to the existing one or the type-based default before returning the route.
         */
        public ParseObject get() {
            route.put("title", Utils.routeTitle(route));
            Utils.printKeys(route);
            return route;
        }
    }

    public static String routeTitle(ParseObject route) {
        if(!TextUtils.isEmpty(route.getString("title"))) {
            return route.getString("title");
        }
        return Utils.defaultRouteTitle(route);
    }

    /**
     * Type 0 and 1 have their own text, and every other value falls to the "looking for a driver"
     * text.
     */
    public static String defaultRouteTitle(ParseObject route) {
        if(route.getInt("type") == 0) {
            return "Looking to share rides.";
        } else if(route.getInt("type") == 1) {
            return "Driving and willing to take extra riders.";
        } else {
            return "Looking for a driver.";
        }
    }

    /**
     * No time gives an empty string; otherwise pickup routes say "Leave" and drop-off routes
     * "Arrive", for example "Leave 7:15 AM".
     */
    public static String formatTimeForRoute(ParseObject route) {
        if(route.getDate("time") == null) { return ""; }
        String prefix = route.getBoolean("isPickup") ? "Leave " : "Arrive ";
        return prefix + friendlyTime(route.getDate("time"));
    }
    /**
     * Copies the plain keys as they are ("to" is already a map), turns "from" and the places into
     * maps, and leaves out date, driver and segments, so a template describes a route without a
     * day.
     */
    public static HashMap<String, Object> serializeRideToTemplate(ParseObject ride) {
        HashMap<String, Object> output = new HashMap<>();

        List<String> keys = new ArrayList<String>() {{
            add("title"); add("time"); add("pickupAddress"); add("dropOffAddress");
            add("isPickup"); add("to");
        }};

        for(String key : keys) {
            if(ride.get(key) != null) {
                output.put(key, ride.get(key));
            }
        }

        if(ride.get("from") != null) {
            output.put("from", serializeParseGeoPoint(ride.getParseGeoPoint("from")));
        }
        if(ride.get("pickupPlace") != null) {
            output.put("pickupPlace", serializePlace(ride.getParseObject("pickupPlace")));
        }
        if(ride.get("dropOffPlace") != null) {
            output.put("dropOffPlace", serializePlace(ride.getParseObject("dropOffPlace")));
        }

        return output;
    }

    /**
     * Inverse of serializeRideToTemplate: rebuilds a new Ride, turning "from" back into a geo
     * point and each place map back into a Place; the casts require the exact map shapes that
     * serialization writes.
     */
    public static ParseObject deserializeRideFromTemplate(HashMap<String, Object> template) {
        ParseObject ride = ParseObject.create("Ride");
        List<String> keys = new ArrayList<String>() {{
            add("title"); add("time"); add("pickupAddress"); add("dropOffAddress");
            add("isPickup"); add("to");
        }};

        for(String key : keys) {
            if(template.get(key) != null) {
                ride.put(key, template.get(key));
            }
        }

        if(template.get("from") != null) {
            ride.put("from", deserializeParseGeoPoint((HashMap<String, Object>) template.get("from")));
        }
        if(template.get("pickupPlace") != null) {
            ride.put("pickupPlace", deserializePlace((HashMap<String, Object>) template.get("pickupPlace")));
        }
        if(template.get("dropOffPlace") != null) {
            ride.put("dropOffPlace", deserializePlace((HashMap<String, Object>) template.get("dropOffPlace")));
        }

        return ride;
    }

    /**
     * Uses the keys "lat" and "lng"; Location.locationMap writes "long" instead, so its output is
     * not read by deserializeParseGeoPoint.
     */
    public static HashMap<String, Object> serializeParseGeoPoint(final ParseGeoPoint geoPoint) {
        return new HashMap<String, Object>() {{
            put("lat", geoPoint.getLatitude());
            put("lng", geoPoint.getLongitude());
        }};
    }

    /**
     * Both values must be Double, since the cast from Object unboxes, and any other number type
     * throws ClassCastException.
     */
    public static ParseGeoPoint deserializeParseGeoPoint(HashMap<String, Object> geoPoint) {
        return new ParseGeoPoint((double) geoPoint.get("lat"), (double) geoPoint.get("lng"));
    }

    /**
     * Always keeps the object id when there is one, and adds the fields only when the place's data
     * has been fetched, so an unfetched pointer becomes just its id.
     */
    public static HashMap<String, Object> serializePlace(final ParseObject place) {
        return new HashMap<String, Object>() {{
            if(place.getObjectId() != null) {
                put("objectId", place.getObjectId());
            }
            if(place.isDataAvailable()) {
                if(place.get("type") != null) {
                    put("type", place.getInt("type"));
                }
                if(place.get("name") != null) {
                    put("name", place.getString("name"));
                }
                if(place.get("address") != null) {
                    put("address", place.getString("address"));
                }
                if(place.get("placeID") != null) {
                    put("placeID", place.getString("placeID"));
                }
                if(place.get("location") != null) {
                    put("location", serializeParseGeoPoint(place.getParseGeoPoint("location")));
                }
            }
        }};
    }

    /**
     * Rebuilds a Place with only the keys present; "type" must be an Integer because of the
     * unboxing cast.
     */
    public static ParseObject deserializePlace(HashMap<String, Object> place) {
        ParseObject output = ParseObject.create("Place");
        if(place.get("objectId") != null) {
            output.setObjectId((String) place.get("objectId"));
        }
        if(place.get("type") != null) {
            output.put("type", (int) place.get("type"));
        }
        if(place.get("name") != null) {
            output.put("name", place.get("name"));
        }
        if(place.get("address") != null) {
            output.put("address", place.get("address"));
        }
        if(place.get("placeID") != null) {
            output.put("placeID", place.get("placeID"));
        }
        if(place.get("location") != null) {
            output.put("location", deserializeParseGeoPoint((HashMap<String, Object>) place.get("location")));
        }
        return output;
    }

    /**
     * Keeps only class name and object id per object, enough to rebuild pointers later.
     */
    public static ArrayList<HashMap<String, Object>> serializeParseObjects(List<ParseObject> objects) {
        ArrayList<HashMap<String, Object>> output = new ArrayList<>();
        if(objects != null) {
            for (final ParseObject obj : objects) {
                output.add(new HashMap<String, Object>() {{
                    put("objectId", obj.getObjectId());
                    put("className", obj.getClassName());
                }});
            }
        }
        return output;
    }
    /**
     * The rebuilt objects carry only class and id, so their fields must be fetched before use.
     */
    public static List<ParseObject> deserializeParseObjects(List<HashMap<String, Object>> serialized) {
        List<ParseObject> output = new ArrayList<>();
        if(serialized != null) {
            for (final HashMap<String, Object> data : serialized) {
                ParseObject obj = ParseObject.create((String) data.get("className"));
                obj.setObjectId((String) data.get("objectId"));
                output.add(obj);
            }
        }
        return output;
    }

    /**
     * Holds the device contacts and registered users picked so far; add skips entries that already
     * match, by shared phone number or by the same underlying user.
     */
    public static class LocalAndPogoContacts {
        public List<Utils.LocalContact> localContacts = new ArrayList<>();
        public List<ParseObject> pogoUsers = new ArrayList<>();

        /**
         * Registered users come first, then device contacts, in a new list.
         */
        public List<Object> getAll() {
            List<Object> output = new ArrayList<>(pogoUsers);
            output.addAll(localContacts);
            return output;
        }
        public boolean isEmpty() { return localContacts.isEmpty() && pogoUsers.isEmpty(); }

        /**
         * Dispatches by runtime type; anything that is neither a contact nor a Parse object is
         * never contained.
         */
        public boolean contains(Object object) {
            if(object instanceof LocalContact) {
                return contains((LocalContact) object);
            } else if(object instanceof ParseObject) {
                return contains((ParseObject) object);
            }
            return false;
        }

        public void add(Object object) {
            if(contains(object)) {
                return;
            }
            if(object instanceof LocalContact) {
                localContacts.add((LocalContact) object);
            } else if (object instanceof ParseObject) {
                pogoUsers.add((ParseObject) object);
            }
        }

        /**
         * Iterates over a fresh list from getAll, so passing this same object does not modify the
         * list being walked.
         */
        public void removeAll(Utils.LocalAndPogoContacts contacts) {
            for(Object object : contacts.getAll()) {
                remove(object);
            }
        }

        public void remove(Object object) {
            if(object instanceof LocalContact) {
                remove((LocalContact) object);
            } else if(object instanceof ParseObject) {
                remove((ParseObject) object);
            }
        }

        /**
         * Registered users become PublicUsers, with ParseUsers lacking one skipped, while device
         * contacts become maps with the first two name words and all numbers.
         */
        public List<Object> getMixedInvites() {
            List<Object> output = new ArrayList<>();
            for(ParseObject user : pogoUsers) {
                if(user instanceof ParseUser) {
                    if(user.getParseObject("publicUser") != null) {
                        output.add(user.getParseObject("publicUser"));
                    }
                } else {
                    output.add(user);
                }
            }
            for(LocalContact contact : localContacts) {
                String nameSplit[] = contact.name.split(" ");
                HashMap<String, Object> serialized = new HashMap<>();
                if(nameSplit.length > 0) {
                    serialized.put("firstName", nameSplit[0]);
                }
                if(nameSplit.length > 1) {
                    serialized.put("lastName", nameSplit[1]);
                }
                serialized.put("phoneNumbers", contact.numbers);
                output.add(serialized);
            }
            return output;
        }
        /**
         * Registered users are reduced to class name and id, with a PublicUser replaced by its
         * user pointer first; device contacts get the same name and number maps as
         * getMixedInvites.
         */
        public List<HashMap<String, Object>> getSerializedInvites() {
            List<HashMap<String, Object>> output = new ArrayList<>();
            for(ParseObject user : pogoUsers) {
                if(user.getParseUser("user") != null) {
                    user = user.getParseUser("user");
                }
                HashMap<String, Object> serialized = new HashMap<>();
                serialized.put("className", user.getClassName());
                serialized.put("objectId", user.getObjectId());
                output.add(serialized);
            }
            for(LocalContact contact : localContacts) {
                String nameSplit[] = contact.name.split(" ");
                HashMap<String, Object> serialized = new HashMap<>();
                if(nameSplit.length > 0) {
                    serialized.put("firstName", nameSplit[0]);
                }
                if(nameSplit.length > 1) {
                    serialized.put("lastName", nameSplit[1]);
                }
                serialized.put("phoneNumbers", contact.numbers);
                output.add(serialized);
            }
            return output;
        }

        /**
         * Two contacts match when they share any phone number.
         */
        boolean contains(final LocalContact object) {
            return Utils.contains(localContacts, new Predicate<LocalContact>() {
                @Override
                public boolean apply(LocalContact element) {
                    for(String n : object.numbers) {
                        for(String num : element.numbers) {
                            if(n.equals(num)) { return true; }
                        }
                    }
                    return false;
                }
            });
        }
        /**
         * Removes every stored contact that shares a number with the given one, not only the
         * first.
         */
        void remove(final LocalContact object) {
            Utils.remove(localContacts, new Predicate<LocalContact>() {
                @Override
                public boolean apply(LocalContact element) {
                    for(String n : object.numbers) {
                        for(String num : element.numbers) {
                            if(n.equals(num)) { return true; }
                        }
                    }
                    return false;
                }
            });
        }
        /**
         * Matches through areSameUser, so a PublicUser and its ParseUser count as the same entry.
         */
        boolean contains(ParseObject object) {
            if(pogoUsers != null) {
                for(ParseObject pogoUser : pogoUsers) {
                    if(Utils.areSameUser(pogoUser, object)) {
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Stops right after the first removal, since continuing the for-each on the modified list
         * would throw ConcurrentModificationException.
         */
        void remove(ParseObject object) {
            for(ParseObject pogoUser : pogoUsers) {
                if(Utils.areSameUser(pogoUser, object)) {
                    pogoUsers.remove(pogoUser);
                    break;
                }
            }
        }

        /**
         * Flattens the selection to user ids and all contact numbers; the lists are put into the
         * state before they are filled, so the filled lists are the stored ones.
         */
        public LocalAndPogoContactsState serializeState() {
            LocalAndPogoContactsState state = new LocalAndPogoContactsState();
            List<String> pogoIds = new ArrayList<>();
            List<String> localNums = new ArrayList<>();
            state.put("pogousers", pogoIds);
            state.put("localUserNums", localNums);

            if(pogoUsers != null) {
                for(ParseObject obj : pogoUsers) {
                    pogoIds.add(obj.getObjectId());
                }
            }
            if(localContacts != null) {
                for(LocalContact contact : localContacts) {
                    localNums.addAll(contact.numbers);
                }
            }
            return state;
        }

        /**
         * A HashMap subclass holding "pogousers", a list of ids, and "localUserNums", a list of
         * numbers, so a selection can be kept as plain map data.
         */
        public static class LocalAndPogoContactsState extends HashMap<String, Object>{
            public LocalAndPogoContactsState() {
                put("pogousers", new ArrayList<String>());
                put("localUserNums", new ArrayList<String>());
            }

            /**
             * A String is taken to be an object id; a contact matches when any of its numbers is
             * stored.
             */
            public boolean contains(Object object) {
                if(object instanceof ParseObject) {
                    return containsId(((ParseObject) object).getObjectId());
                } else if(object instanceof LocalContact) {
                    return containsLocalContact((LocalContact) object);
                } else if(object instanceof String) {
                    return containsId((String) object);
                }
                return false;
            }

            public boolean containsUser(ParseObject obj) {
                return containsId(obj.getObjectId());
            }

            /**
             * False when the key is missing as well as when the id is absent.
             */
            public boolean containsId(String id) {
                return containsKey("pogousers") && ((List<String>)get("pogousers")).contains(id);
            }

            /**
             * A single shared number is enough for a match.
             */
            public boolean containsLocalContact(LocalContact contact) {
                if(containsKey("localUserNums")) {
                    for(String number : contact.numbers) {
                        if(((List<String>)get("localUserNums")).contains(number)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
    }
    /**
     * id is the contact's lookup key and numbers holds its cleaned phone numbers; photoThumbURI
     * may be null.
     */
    public static class LocalContact {
        public String id, photoThumbURI;
        public String name;
        public List<String> numbers = new ArrayList<>();
    }

    /**
     * Returns the keys sorted, each preceded by a newline, for logging.
     */
    public static String printKeys(ParseObject object) {
        List<String> keys = new ArrayList<>();
        for(String key : object.keySet()) {
            keys.add(key);
        }
        Collections.sort(keys);
        String output = "";
        for(String key : keys) {
            output += "\n" + key;
        }
        return output;
    }

    /**
     * error is null on success, and otherwise a ParseException or a message String; onCanceled
     * does nothing unless overridden.
     */
    public static abstract class CompletionHandler<ObjectType> {
        public abstract void onComplete(ObjectType object, Object error);
        public void onCanceled() { }
    }

    /**
     * Both callbacks default to doing nothing, so callers override only the outcomes they need.
     */
    public static abstract class Completion {
        public void onSuccess() { }
        public void onFailure() { }
    }

    /**
     * Bundles the completion with the permission and its explanation so BaseActivity can route the
     * permission result back.
     */
    public static class PermissionRequestHandler {
        public Completion completion;
        public String permission, explanation, explanationTitle;
        public PermissionRequestHandler(Completion completion, String permission, String explanation, String explanationTitle) {
            this.completion = completion;
            this.permission = permission;
            this.explanation = explanation;
            this.explanationTitle = explanationTitle;
        }
    }

    /**
     * Unwraps ContextWrapper layers until a BaseActivity appears, so a themed wrapper around an
     * activity resolves to it, while an application context ends with null.
     */
    public static BaseActivity getBaseActivity(Context context) {
        while(context instanceof ContextWrapper) {
            if(context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Same unwrapping as getBaseActivity, accepting any Activity.
     */
    public static Activity getActivity(Context context) {
        while(context instanceof ContextWrapper) {
            if(context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A null activity calls onFailure at once, so completion must not be null then; a granted
     * permission calls onSuccess at once; otherwise a request is made whose code comes from
     * registering the handler with BaseActivity.
     */
    public static void checkRequestPermission(Activity parent, String permission,
                                              String explanationTitle, String explanation, Utils.Completion completion) {
        if(parent == null) { completion.onFailure(); return; }

        if (ActivityCompat.checkSelfPermission(parent, permission) == PackageManager.PERMISSION_GRANTED) {
            if(completion != null) {
                completion.onSuccess();
            }
            return;
        }

        ActivityCompat.requestPermissions(parent, new String[]{ permission }, BaseActivity.addPermissionCompletionHandler(
                new PermissionRequestHandler(completion, permission, explanation, explanationTitle)));
    }

    /**
     * Sets the screen name on the app's default tracker and sends a screen view hit.
     */
    public static void trackPageView(Context context, String screenName) {
        Tracker tracker = MyApplication.getDefaultTracker(context);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The view must not already have a parent, since FrameLayout.addView throws
     * IllegalStateException otherwise; the padding values are in pixels.
     */
    public static View paddedContainer(Context context, View view, int left, int top, int right, int bottom) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setPadding(left, top, right, bottom);
        frameLayout.addView(view);
        return frameLayout;
    }
    /**
     * Case-insensitive, with a top-level domain of 2 to 6 letters; the ^ and $ anchors make find
     * require the whole string to match.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    public static boolean validEmailAddress(String s) {
        return VALID_EMAIL_ADDRESS_REGEX.matcher(s).find();
    }

    /**
     * Pairs a page view with its delegate and links the delegate back to this page.
     */
    public static class PageData {
        public PageDelegate delegate;
        public View view;
        public PageData(View view, PageDelegate delegate) {
            this.view = view;
            this.delegate = delegate;
            if(this.delegate != null) {
                this.delegate.pageData = this;
            }
        }
    }

    /**
     * Pages receive onEnter and onExit, and reach their view through pageData once PageData is
     * built.
     */
    public static abstract class PageDelegate {
        public PageData pageData;
        public abstract void onEnter();
        public abstract void onExit();
    }

    public static abstract class DateListener {
        public abstract void onDate(Date date);
    }

    public static abstract class EditListener {
        public abstract void onEdit();
    }

    /**
     * Hides the soft keyboard using the view's window token; a null activity or view does nothing.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if(activity == null || view == null) { return; }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The layout passed to setupWithView must contain R.id.recycler and R.id.swipeRefresh; the
     * refresh spinner is stopped as soon as refresher.refresh() returns.
     */
    public static class TabData {
        public RecyclerAdapter adapter;
        public RecyclerView recyclerView;
        public SwipeRefreshLayout swipeRefreshLayout;

        public void setupWithView(final Context context, ClickableViewHolder.OnItemClickListener listener, final Refresher refresher, View view) {
            this.adapter = new RecyclerAdapter(context);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
            recyclerView.setLayoutManager(new FixedLinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(listener);

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresher.refresh();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Inflates with a null root, so the tab layout's own layout parameters are not applied until
     * it is attached.
     */
    public static View createTabView(String tabTitle, LayoutInflater inflater) {
        View tabView = inflater.inflate(R.layout.view_tab_indicator, null);
        TextView title = (TextView) tabView.findViewById(R.id.lblTitle);
        title.setText(tabTitle);
        return tabView;
    }

    /**
     * Returns the earlier value, then stores true, so the first call for a key gives false and
     * every later call gives true.
     */
    public static boolean checkAndSet(Context context, String group, String key) {
        boolean output = context.getSharedPreferences(group, Context.MODE_PRIVATE).getBoolean(key, false);
        context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
        return output;
    }

    /**
     * yes is optional, while next must be implemented.
     */
    public static abstract class ActionPromptListener {
        public void yes() { }
        public abstract void next();
    }

    /**
     * An address, a Place object and a geo point describing one chosen location.
     */
    public static class Location {
        public String address;
        public ParseObject place;
        public ParseGeoPoint geoPoint;

        public Location() {}
        /**
         * The address is the place's name through friendlyAddress, and the geo point is the
         * place's "location".
         */
        public Location(ParseObject place) {
            this.address = Utils.friendlyAddress(place);
            this.geoPoint = place.getParseGeoPoint("location");
            this.place = place;
        }
        /**
         * Uses the keys "lat" and "long"; a null geoPoint throws here.
         */
        public HashMap<String, Object> locationMap() {
            return new HashMap<String, Object>() {{
                put("lat", geoPoint.getLatitude()); put("long", geoPoint.getLongitude());
            }};
        }

        /**
         * Omits any null part, writing "address", "place" and "geo".
         */
        public static HashMap<String, Object> serialize(Location location) {
            HashMap<String, Object> output = new HashMap<>();
            if(location.address != null) {
                output.put("address", location.address);
            }
            if(location.place != null) {
                output.put("place", serializePlace(location.place));
            }
            if(location.geoPoint != null) {
                output.put("geo", serializeParseGeoPoint(location.geoPoint));
            }
            return output;
        }

        /**
         * All three keys are required; a Location serialized with any null part gives null here.
         */
        public static Location deserialize(Map<String, Object> map) {
            if(map == null || !map.containsKey("address") || !map.containsKey("place") || !map.containsKey("geo")) {
                return null;
            }
            Location location = new Location();
            location.address = (String) map.get("address");
            location.place = deserializePlace((HashMap<String, Object>) map.get("place"));
            location.geoPoint = deserializeParseGeoPoint((HashMap<String, Object>) map.get("geo"));
            return location;
        }
    }
}
