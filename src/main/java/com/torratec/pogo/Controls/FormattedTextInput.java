/*
 * An EditText that hands its formatted and unformatted reads to an attached TextWatcher that also
 * implements FormatText. With no such watcher attached, both reads return the raw text.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.torratec.pogo.Utils.FormatText;

public class FormattedTextInput extends AppCompatEditText implements FormatText {
    FormatText formatter;

    public void setFormatTextWatcher(TextWatcher watcher) {
        // Watchers that do not also implement FormatText are ignored, and the current formatter
        // stays attached.
        if (!(watcher instanceof FormatText))
            return;

        // The previous formatter is detached first, so only one formatter edits the text at a
        // time.
        if(formatter != null)
            removeTextChangedListener((TextWatcher)formatter);
        formatter = (FormatText)watcher;
        addTextChangedListener(watcher);
    }

    public FormattedTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getUnformattedInput() {
        // For example, a phone formatter could show "(555) 123" while returning the bare digits
        // here. Without a formatter, the raw text is returned.
        if(formatter != null)
            return formatter.getUnformattedInput();

        return getText().toString();
    }

    public String getFormattedInput() {
        if(formatter != null)
            return formatter.getFormattedInput();

        return getText().toString();
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(index);
    }
}
