package com.torratec.pogo.Controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.timessquare.CalendarPickerView;
import com.torratec.pogo.Constants;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Full-screen calendar for picking one date or several, as selectionMode says. The caller reads
 * getDates after dismissal: Done takes the calendar's selection, while closing keeps the dates
 * given to setDates.
 */
public class DatePickerDialog extends FullscreenDialog {
    public CalendarPickerView.SelectionMode selectionMode = CalendarPickerView.SelectionMode.SINGLE;

    List<Date> dates = new ArrayList<>();
    CalendarPickerView calendar;

    public void setDates(List<Date> dates) {
        this.dates = dates == null ? new ArrayList<Date>() : new ArrayList<>(dates);
    }

    public List<Date> getDates() {
        return dates;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
        setPageTracking(Constants.PageNames.DATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);

        NavigationBar navBar = (NavigationBar) view.findViewById(R.id.navBar);
        navBar.lblTitle.setText(selectionMode == CalendarPickerView.SelectionMode.MULTIPLE ? "Select Dates" : "Select Date");
        navBar.btnLeft.setIcon(R.drawable.close);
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
                dates = new ArrayList<>(calendar.getSelectedDates());
                dismiss();
            }
        });

        // The calendar runs from today for a year. A given date outside that range widens it, since
        // the calendar refuses to preselect dates outside its range.
        Date minDate = Utils.dateOnly(new Date());
        Calendar max = Calendar.getInstance();
        max.setTime(minDate);
        max.add(Calendar.YEAR, 1);
        Date maxDate = max.getTime();
        for (Date date : dates) {
            if (date.before(minDate)) minDate = Utils.dateOnly(date);
            if (!date.before(maxDate)) maxDate = Utils.dateAddDays(Utils.dateOnly(date), 1);
        }

        calendar = (CalendarPickerView) view.findViewById(R.id.calendarView);
        calendar.init(minDate, maxDate)
                .inMode(selectionMode)
                .withSelectedDates(dates);

        return view;
    }
}
