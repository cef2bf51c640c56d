/*
 * Composite 12-hour time picker built from three NumberPickers for hour, minute and AM/PM. Each
 * picker's position is mirrored in iHr, iMin and iAmpm. Any change reports the full time to the
 * ITimeListener, with the numbers parsed from the displayed labels. setTime converts a Date into
 * those positions, rounding minutes to the step. getTime rebuilds a time-of-day Date from the
 * pickers through the shared Calendar.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class TimePicker  extends FrameLayout {
    public TimePicker(Context context) {
        super(context);
        inflateLayout(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    Calendar calendar = Calendar.getInstance();
    /**
     * Index i shows hour i+1, so index 0 is "1" and index 11 is "12".
     */
    final String hourValues[] = {"1","2","3","4","5","6","7","8","9","10","11","12"};
    final String ampmValues[] = {"AM","PM"};


    /**
     * Filled in inflateLayout from minStep; with a step of 5 it holds the 12 labels "00" to "55".
     */
    String minValues[];


    NumberPicker hourPicker;
    NumberPicker minPicker;
    NumberPicker ampmPicker;

    /**
     * minValues is derived from this once, while the constructor inflates the layout, and setTime
     * and getTime assume the same step.
     */
    int minStep = 5;
    int iHr = 0;
    int iMin = 0;
    int iAmpm = 0;

    void inflateLayout(Context context) {
        // The layout is attached to this frame, so the three pickers are looked up among its own
        // children.
        inflate(context, R.layout.view_time_picker,this);
        hourPicker = (NumberPicker) findViewById(R.id.hour);
        minPicker = (NumberPicker) findViewById(R.id.min);
        ampmPicker = (NumberPicker) findViewById(R.id.ampm);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourValues.length-1);
        hourPicker.setDisplayedValues(hourValues);
        hourPicker.setValue(iHr);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                iHr = newVal;
                if(listener!=null) {
                    // Hour is 1 to 12 parsed from the label, minute is parsed from its zero-padded
                    // label ("05" gives 5), and isAm is true for index 0.
                    listener.onGotTime(Integer.parseInt(hourValues[iHr]),Integer.parseInt(minValues[iMin]),iAmpm==0);
                }
            }
        });


        // With a step of 5 this gives 12 positions, where index i shows i*5, for example index 7
        // shows "35".
        int minValCount = 60 / minStep;
        minValues = new String[minValCount];
        for(int i=0;i<minValCount;i++) {
            minValues[i] = String.format("%02d", i*minStep );
        }

        minPicker.setMinValue(0);
        minPicker.setMaxValue(minValCount-1);
        minPicker.setDisplayedValues(minValues);
        minPicker.setValue(iMin);
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                iMin = newVal;
                if(listener!=null) {
                    listener.onGotTime(Integer.parseInt(hourValues[iHr]),Integer.parseInt(minValues[iMin]),iAmpm==0);
                }
            }
        });
        ampmPicker.setMinValue(0);
        ampmPicker.setMaxValue(ampmValues.length-1);
        ampmPicker.setDisplayedValues(ampmValues);
        ampmPicker.setValue(iAmpm);
        ampmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                iAmpm = newVal;
                if(listener!=null) {
                    listener.onGotTime(Integer.parseInt(hourValues[iHr]),Integer.parseInt(minValues[iMin]),iAmpm==0);
                }
            }
        });
    }

    public void setTime(Date time) {
        calendar.setTime(time);
        // Minutes round up to the next step, but stay within the picker's range.
        iMin = Math.min((calendar.get(Calendar.MINUTE)+(minStep-1))/minStep, 60/minStep-1);
        iAmpm = (calendar.get(Calendar.AM_PM)==Calendar.AM ? 0 : 1 );
        // Calendar.HOUR is 0..11 where 0 means 12 o'clock; picker index 11 shows "12".
        iHr = (calendar.get(Calendar.HOUR)+11)%12;
        if(hourPicker!=null) {
            hourPicker.setValue(iHr);
        }
        if(minPicker!=null) {
            minPicker.setValue(iMin);
        }
        if(ampmPicker!=null) {
            ampmPicker.setValue(iAmpm);
        }
    }

    public interface ITimeListener {
        public void onGotTime(int hour, int min, boolean isAm);
    }

    ITimeListener listener;
    public void setTimeListener(ITimeListener listener) {
        this.listener = listener;
    }

    public Date getTime() {
        // "12" maps to Calendar.HOUR 0 so 12 AM/PM stay within the chosen half of the day.
        calendar.set(Calendar.HOUR,(hourPicker.getValue()+1)%12);
        calendar.set(Calendar.MINUTE,Integer.parseInt(minValues[minPicker.getValue()]));
        calendar.set(Calendar.AM_PM,(ampmPicker.getValue()==0 ? Calendar.AM:Calendar.PM));
        return Utils.timeOnly(calendar.getTime());
    }
}
