/*
 * Shows a calendar event in a list row and lets the user start a ride from it by local broadcast.
 * populateWithData reads the event and an optional group from a DataBuilder, fills the name, date,
 * time and location labels, and attaches the two create-button listeners. Each listener sends an
 * intent with the action "calendar_event", with dropoff true from one button and false from the
 * other. A receiver registered with broadcastFilter gets the event details.
 */
package com.torratec.pogo.views.TableCells;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.CalendarUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.HashMap;

public class CalendarEventCell extends ClickableViewHolder {
    // broadcast
    public static final IntentFilter broadcastFilter = new IntentFilter("calendar_event");

    public static CalendarEventCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new CalendarEventCell(inflater.inflate(R.layout.cell_calendar_event, parent, false));
    }

    TextView lblName;
    TextView lblTime;
    TextView lblDate;
    TextView lblLocation;

    View btnCreateTo;
    View btnCreateFrom;

    /**
     * The view buttons are hidden on every bind, and only the create buttons are shown.
     */
    View btnViewTo;
    View btnViewFrom;

    public CalendarEventCell(View itemView) {
        super(itemView);
        lblName = (TextView) itemView.findViewById(R.id.lblName);
        lblTime = (TextView) itemView.findViewById(R.id.lblTime);
        lblDate = (TextView) itemView.findViewById(R.id.lblDate);
        lblLocation = (TextView) itemView.findViewById(R.id.lblLocation);

        btnCreateTo = itemView.findViewById(R.id.btnCreateTo);
        btnCreateFrom = itemView.findViewById(R.id.btnCreateFrom);

        btnViewTo = itemView.findViewById(R.id.btnViewTo);
        btnViewFrom = itemView.findViewById(R.id.btnViewFrom);
    }

    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setEventData(CalendarUtils.Event event) {
            put("event", event);
            return this;
        }

        public DataBuilder setGroup(ParseObject group) {
            put("group", group);
            return this;
        }
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater) {
        DataBuilder data = (DataBuilder) _data;
        final CalendarUtils.Event event = (CalendarUtils.Event) data.get("event");
        final ParseObject group = (ParseObject) data.get("group");

        lblName.setText(event.title);
        // All-day events show "All Day"; timed events show the start and end times joined by "-".
        String place = !event.allDay ? Utils.friendlyTime(event.startTime) + "-" + Utils.friendlyTime(event.endTime) : "All Day";
        lblTime.setText(place);
        lblDate.setText(Utils.friendlyDateOrToday(event.startTime));
        // Only timed events whose start and end fall on different dates take this branch. The date
        // label then reads "Multi-day " and the time label shows two lines, one for the start and
        // one for the end, each a date, " @" and a time.
        if (!event.allDay && !Utils.sameDate(event.startTime, event.endTime)) {
            lblDate.setText("Multi-day ");
            lblTime.setText( Utils.friendlyDateOrToday(event.startTime) + " @" + Utils.friendlyTime(event.startTime) + "\n" + Utils.friendlyDateOrToday(event.endTime) + " @" + Utils.friendlyTime(event.endTime) );
        }

        if (!TextUtils.isEmpty(event.location)) {
            lblLocation.setText(event.location);
        } else {
            // Clearing the text lets the "Location TBD" hint show, including on a recycled row
            // that held an earlier location.
            lblLocation.setText("");
            lblLocation.setHint("Location TBD");
        }

        // Visibility is reset on each bind because the holder is reused for other events.
        btnCreateFrom.setVisibility(View.VISIBLE);
        btnCreateTo.setVisibility(View.VISIBLE);
        btnViewFrom.setVisibility(View.GONE);
        btnViewTo.setVisibility(View.GONE);

        btnCreateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("calendar_event");
                if (group != null) {
                    // The group object is not put in the intent. The id returned by
                    // MyApplication.cacheParseObject is sent instead.
                    intent.putExtra("cacheId", MyApplication.cacheParseObject(group));
                }
                intent.putExtra("eventId", event.getFormatId());
                intent.putExtra("gotoProfile", false);
                intent.putExtra("title", event.title);
                // "date" is the start day, and the exact start time is added only for timed
                // events. For an all-day event the receiver gets "date" without "eventTime".
                intent.putExtra("date", Utils.dateOnly(event.startTime).getTime());
                if (!event.allDay && event.startTime != null) {
                    intent.putExtra("eventTime", event.startTime.getTime());
                }
                if (!TextUtils.isEmpty(event.location)) {
                    intent.putExtra("location", event.location);
                }
                // true marks this intent as coming from btnCreateTo. btnCreateFrom sends false.
                intent.putExtra("dropoff", true);
                LocalBroadcastManager.getInstance(CalendarEventCell.this.itemView.getContext()).sendBroadcast(intent);
            }
        });

        btnCreateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("calendar_event");
                if (group != null) {
                    intent.putExtra("cacheId", MyApplication.cacheParseObject(group));
                }
                intent.putExtra("eventId", event.getFormatId());
                intent.putExtra("gotoProfile", false);
                intent.putExtra("title", event.title);
                // Mirrors btnCreateTo but uses the end day and end time.
                intent.putExtra("date", Utils.dateOnly(event.endTime).getTime());
                if (!event.allDay && event.endTime != null) {
                    intent.putExtra("eventTime", event.endTime.getTime());
                }
                if (!TextUtils.isEmpty(event.location)) {
                    intent.putExtra("location", event.location);
                }
                intent.putExtra("dropoff", false);
                LocalBroadcastManager.getInstance(CalendarEventCell.this.itemView.getContext()).sendBroadcast(intent);
            }
        });
    }
}
