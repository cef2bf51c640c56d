/*
 * Text watcher that pads an EditText to a fixed number of slots with a placeholder string, keeping
 * typed characters in front. After each edit it removes every placeholder occurrence, rebuilds the
 * padded text and restores the caret, clamped to the new length. ownChange blocks re-entry from
 * its own setText.
 */
package com.torratec.pogo.Controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.torratec.pogo.Utils.FormatText;

public class PlaceholderFormatTextWatcher implements TextWatcher, FormatText {
    EditText editText;
    String placeholder = "";
    int numSpaces = 0;

    public PlaceholderFormatTextWatcher(EditText text, String placeholder, int numCharacteres) {
        this.numSpaces = numCharacteres;
        this.placeholder = placeholder;
        editText = text;
        editText.setText(getFormattedInput());
    }

    boolean ownChange = false;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (ownChange)
            return;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int count, int added) {
        if (ownChange)
            return;
        int sel = editText.getSelectionStart();
        ownChange = true;
        editText.setText(getFormattedInput());
        sel = Math.min(sel, getFormattedInput().length());
        editText.setSelection(sel);
        ownChange = false;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (ownChange)
            return;
    }

    @Override
    public String getUnformattedInput() {
        // Removes every occurrence, so a typed character equal to the placeholder is removed as
        // well.
        String input = editText.getText().toString().replace(placeholder, "");
        return input;
    }

    @Override
    public String getFormattedInput() {
        String input = getUnformattedInput();
        String returnString = "";
        // Example: placeholder "_", 4 slots and text "12_" give "12__"; input beyond the slot
        // count is cut off.
        for (int i = 0; i < numSpaces; i++) {
            if (i < input.length())
                returnString += input.charAt(i);
            else
                returnString += placeholder;
        }
        return returnString;
    }
}
