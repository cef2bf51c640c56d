/*
 * A SpannableStringBuilder whose append methods return the same instance, so styled pieces can be
 * chained into one string. Each styled variant records the length before appending and puts one
 * span over exactly the text it just added.
 */
package com.torratec.pogo.Utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

public class AttributedString extends SpannableStringBuilder {

    public AttributedString append(String text) {
        super.append(text);
        return this;
    }

    public AttributedString append(String text, int color) {
        // The start is taken before appending, so the span covers only the new text. For example,
        // with "Hi " (length 3) already present, appending "Bob" spans 3 to 6.
        int start = length();

        super.append(text);

        // EXCLUSIVE_EXCLUSIVE keeps text that is appended later at either edge from taking on this
        // color.
        setSpan(new ForegroundColorSpan(color), start, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return this;
    }

    public AttributedString appendBold(String text) {
        int start = length();

        super.append(text);

        setSpan(new StyleSpan(Typeface.BOLD), start, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return this;
    }

    public AttributedString appendClickable(String text, final View.OnClickListener listener) {
        int start = length();

        super.append(text);

        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                // A null listener is allowed. The text still carries a clickable span, but a tap
                // does nothing.
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        };

        setSpan(clickable, start, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return this;
    }
}
