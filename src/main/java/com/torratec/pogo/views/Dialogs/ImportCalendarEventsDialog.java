/*
 * Lets the user pick a device calendar and browse its upcoming events in a full-screen list,
 * working in two modes chosen by whether a calendar was set. Without one, onStart asks for
 * calendar read permission and fills the list with calendars. Tapping one opens a second instance
 * of this dialog carrying that calendar and the same group, and that instance loads the next 90
 * days of the calendar's events instead. Each event row receives the group through its cell data.
 * While resumed, the dialog listens for a local calendar_event broadcast and closes when one
 * arrives.
 */
package com.torratec.pogo.views.Dialogs;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.CalendarUtils;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CalendarEventCell;
import com.torratec.pogo.views.TableCells.TextCell;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ImportCalendarEventsDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener {

    NavigationBar navBar;
    protected RecyclerAdapter adapter;
    protected SearchText searchText;
    /**
     * Passed unchanged to each event cell and to any dialog opened for a picked calendar.
     */
    ParseObject group;

    public void setGroup(ParseObject group) {
        this.group = group;
    }

    /**
     * Null means calendar-picking mode; when set, the dialog lists events for this calendar.
     */
    CalendarUtils.CalendarInfo calendarInfo;

    public void setCalendar(CalendarUtils.CalendarInfo calendarInfo) {
        this.calendarInfo = calendarInfo;
    }

    String title = "";

    /**
     * Can be called before the view exists, because onCreateView applies the stored title to the
     * nav bar.
     */
    public void setTitle(String title) {
        this.title = title;
        if (navBar != null) navBar.lblTitle.setText(title);
    }

    /**
     * Closes this dialog whenever a calendar_event intent is broadcast locally while the dialog is
     * resumed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the dialog after the settings screen checks the
        // permission again and reloads the list.
        Utils.checkRequestPermission(getActivity(), Manifest.permission.READ_CALENDAR,
                "Read Calendar?", "Pogo would like to read your calendar. ",
                new Utils.Completion() {
                    @Override
                    public void onSuccess() {
                        if (calendarInfo == null) loadCalendars();
                        else loadEvents();
                    }
                    @Override
                    public void onFailure() {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Cannot import events")
                                .setMessage("To import events you must allow Pogo to read your calendar. You can change permissions in your phones settings.")
                                .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the general settings screen and leaves this dialog
                                        // open.
                                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                    }
                                })
                                .show();
                    }
                });
        // The title follows the mode: the calendar's name when listing events, and a prompt when
        // picking a calendar.
        if(calendarInfo != null) setTitle(calendarInfo.name);
        else setTitle("Pick a calendar");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so broadcasts dismiss the dialog only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter("calendar_event"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // Keeps the soft keyboard hidden when the dialog opens.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        View view = inflater.inflate(R.layout.dialog_import_calendar_events, container, false);

        adapter = new RecyclerAdapter(getActivity());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        navBar = (NavigationBar)view.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        navBar.btnRight.setText("Done");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Both nav buttons only dismiss the dialog, and the right one starts hidden.
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText(title);

        return view;
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        // Only rows with the calendar id react to taps; event rows fall through.
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        if (cell.id.equals("calendar")) {
            // The calendar object is the extra calendar entry that loadCalendars put into the
            // cell's data builder.
            CalendarUtils.CalendarInfo calendarInfo = (CalendarUtils.CalendarInfo) ((HashMap) cell.data).get("calendar");
            ImportCalendarEventsDialog dialog = new ImportCalendarEventsDialog();
            dialog.setCalendar(calendarInfo);
            dialog.setGroup(group);
            dialog.setListener(new DialogListener() {
                @Override
                public void onDismiss(DialogFragment dialog) {
                }
            });
            // The new dialog opens on top of this one rather than replacing it, and its empty
            // listener does nothing when it is dismissed.
            dialog.show(getActivity().getSupportFragmentManager(), "events");
        }
    }

    void loadEvents() {
        // Fetches events from now until 90 days later; for example, opened at noon on day 1, the
        // window ends at noon on day 91.
        CalendarUtils.fetchEventsAsync(getContext(), calendarInfo, new Date(), Utils.dateAddDays(new Date(), 90), new Utils.CompletionHandler<List<CalendarUtils.Event>>() {
            @Override
            public void onComplete(List<CalendarUtils.Event> object, Object error) {
                // The events section is cleared before it is refilled, so a repeated load replaces
                // rows rather than appending them. A null list leaves the section empty, and the
                // error argument is never checked.
                TableMap.TableSection section = adapter.tableMap.addSectionUnique("events", null, 0);
                section.clear();
                if (object != null) for (CalendarUtils.Event event: object) {
                    section.addCellWithId("event").setTypeId(R.id.calendar_event_cell)
                            .setData(new CalendarEventCell.DataBuilder()
                                    .setEventData(event)
                                    .setGroup(group));
                    // Each event row is followed by a small separator row, so the section holds
                    // two rows per event.
                    section.addSeparator(R.layout.cell_section_separator_small);
                }
                adapter.notifyDataSetChanged();
                hideProgressDialog();
            }
        });
    }

    /**
     * Shows a progress dialog until the fetch completes, whether it succeeds or fails.
     */
    void loadCalendars() {
        showProgressDialog();
        CalendarUtils.fetchCalendarsAsync(getContext(), new Utils.CompletionHandler<List<CalendarUtils.CalendarInfo>>() {
            @Override
            public void onComplete(List<CalendarUtils.CalendarInfo> object, Object error) {
                if (error == null && object != null) {
                    // Removing the section before adding it keeps a single calendars section when
                    // the list is reloaded on a later start.
                    adapter.tableMap.removeSection("calendars");
                    TableMap.TableSection section = adapter.tableMap.addSection("calendars", null);
                    for (CalendarUtils.CalendarInfo calendar: object) {
                        TextCell.DataBuilder builder = new TextCell.DataBuilder()
                                .setTitle(calendar.name)
                                .setMessage("");
                        // The calendar itself is stored in the cell data so onItemClicked can
                        // recover it.
                        builder.put("calendar", calendar);
                        section.addCellWithId("calendar").setTypeId(R.id.text_cell).setData(builder);
                    }
                    adapter.notifyDataSetChanged();
                }
                // On error the previous list stays as it was, and only the progress dialog is
                // hidden.
                hideProgressDialog();
            }
        });
    }
}
