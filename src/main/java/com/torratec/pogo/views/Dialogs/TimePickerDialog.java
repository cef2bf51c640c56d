/*
 * Full-screen dialog around a TimePicker where the user chooses a time and whether it is a pickup
 * or a dropoff time. Callers set the initial time and mode before showing it, then read getTime
 * and isDropoff after it closes. time changes only when Done is pressed, so tapping the background
 * dismisses with the earlier value kept.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.TimePicker;
import com.torratec.pogo.R;

import java.util.Date;

public class TimePickerDialog extends FullscreenDialog {
    TimePicker picker;
    Date time;
    boolean isDropoff;
    /**
     * When false, the view with id optionsContainer is hidden as the view is created; set it
     * before the view is built.
     */
    boolean showOptions = true;

    public boolean isDropoff() {return isDropoff; }
    public void setIsDropoff(boolean val) {isDropoff = val;}

    public Date getTime() {
        return time;
    }

    public void setShowOptions(boolean show) {
        showOptions = show;
    }

    /**
     * A null time becomes the current time; if the picker already exists it is updated at once,
     * otherwise onCreateView applies the stored time.
     */
    public void setTime(Date time) {
        this.time = time;
        if (this.time == null)
            this.time = new Date();

        if (picker!=null)
            picker.setTime(this.time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_time_picker_dialog, container, false);

        picker = (TimePicker) view.findViewById(R.id.timePicker);
        if (time == null) {
            time = new Date();
        }

        if (!showOptions) {
            view.findViewById(R.id.optionsContainer).setVisibility(View.GONE);
        }

        picker.setTime(time);

        // Tapping the root view closes the dialog without reading the picker.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the picker's value back into time before closing.
                time = picker.getTime();
                dismiss();
            }
        });

        final View btnPickup = view.findViewById(R.id.btnPickup);
        final View btnDropoff = view.findViewById(R.id.btnDropoff);

        // Makes the two buttons act as a radio pair: clear both, select the tapped one, then
        // derive isDropoff from the dropoff button's state.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPickup.setSelected(false);
                btnDropoff.setSelected(false);

                v.setSelected(true);

                isDropoff = btnDropoff.isSelected();
            }
        };

        // The initial selection follows isDropoff, which the caller may set beforehand.
        btnPickup.setSelected(!isDropoff);
        btnDropoff.setSelected(isDropoff);

        btnPickup.setOnClickListener(onClickListener);
        btnDropoff.setOnClickListener(onClickListener);

        return view;
    }
}
