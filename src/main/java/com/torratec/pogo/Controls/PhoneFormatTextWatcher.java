/*
 * Text watcher that keeps an EditText in the mask "(ddd)ddd-dddd", padding missing digits with
 * spaces and moving the caret past the mask characters. Each edit strips the mask back to raw
 * characters, rebuilds the 13-character mask from the first ten, and repositions the selection.
 * ownChange stops the setText inside onTextChanged from re-entering. With showHint, an empty input
 * clears the field so the hint can show.
 */
package com.torratec.pogo.Controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.torratec.pogo.Utils.FormatText;

public class PhoneFormatTextWatcher implements TextWatcher, FormatText {
    EditText editText;
    boolean showHint;

    public PhoneFormatTextWatcher(EditText text) {
        editText = text;
        editText.setText(getFormattedInput());
        // Index 1 is just after "(", the first digit slot.
        editText.setSelection(1);
    }

    public PhoneFormatTextWatcher(EditText text, boolean showHint) {
        editText = text;
        this.showHint = showHint;
        if (!showHint) {
            editText.setText(getFormattedInput());
            editText.setSelection(1);
        }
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
        if (added == 0) {
            // When the deleted character was at index 5 or 9, the first slot after ")" or "-", the
            // caret steps back before that separator; 1, just after "(", is the lowest allowed.
            if (start == 5 || start == 9)
                sel --;
            sel = Math.max(sel, 1);
            editText.setSelection(sel);
        } else {
            // Typing at index 0, 4 or 8, where "(", ")" or "-" sit, moves the digit past the
            // separator when reformatted, so the caret is pushed one further to land after it.
            if (start == 0 || start == 4 || start == 8)
                sel ++;
            // Caps the caret at the digit count plus the three mask characters; for example 10
            // digits gives 13, the end of the mask.
            sel = Math.min(sel, getUnformattedInput().length() + 3);
            editText.setSelection(sel);
        }
        if (showHint && getUnformattedInput().isEmpty()) {
            editText.setSelection(0);
            editText.setText("");
        }
        ownChange = false;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (ownChange)
            return;
    }

    @Override
    public String getUnformattedInput() {
        String input = editText.getText().toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
        return input;
    }

    @Override
    public String getFormattedInput() {
        String input = getUnformattedInput();
        return "(" +
                (input.length() >0?input.charAt(0):" ") +
                (input.length() >1?input.charAt(1):" ") +
                (input.length() >2?input.charAt(2):" ") +
                ")" +
                (input.length() >3?input.charAt(3):" ") +
                (input.length() >4?input.charAt(4):" ") +
                (input.length() >5?input.charAt(5):" ") +
                "-" +
                (input.length() >6?input.charAt(6):" ") +
                (input.length() >7?input.charAt(7):" ") +
                (input.length() >8?input.charAt(8):" ") +
                (input.length() >9?input.charAt(9):" ");
    }
}
