/*
 * Shows a full-screen wheel for choosing one entry from an array of names, whose index the caller
 * reads back through getValue or getSelectedName. The names may be set before or after the view
 * exists: onCreateView applies any already set, and setNames updates a picker that is already
 * built.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

public class PickerDialog extends FullscreenDialog {

    NumberPicker picker;
    String[] valueNames;

    public String getSelectedName() {
        // The range starts at 0, so the picker value is the array index of the chosen name.
        return valueNames[picker.getValue()];
    }

    public int getValue() {
        return picker.getValue();
    }

    public void setNames(String[] names) {
        valueNames = names;
        if (picker != null && valueNames != null) {
            // Old labels are cleared before the range changes so the picker never holds labels of
            // the old length against a new range; an empty array gives a max of -1, which
            // NumberPicker rejects.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(valueNames.length - 1);
            picker.setWrapSelectorWheel(false);
            picker.setDisplayedValues(valueNames);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.view_picker_dialog, container, false);

        picker = (NumberPicker) fragment.findViewById(R.id.picker);
        // Keeps the picker's text field from taking focus, so values are chosen by scrolling, not
        // typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (valueNames != null) {
            picker.setMinValue(0);
            picker.setMaxValue(valueNames.length - 1);
            picker.setWrapSelectorWheel(false);
            picker.setDisplayedValues(valueNames);
        }

        // A tap on the background or on Done closes the dialog; the choice is read afterwards
        // through the getters.
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialog.this.dismiss();
            }
        });
        fragment.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialog.this.dismiss();
            }
        });

        return fragment;
    }

}
