/*
 * Clickable frame that inflates a help button layout and shows an alert dialog with a title,
 * message and accept button when tapped. The texts come from XML attributes or the setters. The
 * dialog reads the fields at click time, so setter calls take effect on the next tap.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torratec.pogo.R;

public class HelpButton extends FrameLayout {
    String helpText;
    String titleText = "";
    String acceptText;

    public void setTitle(String title) {
        titleText = title;
    }
    public void setMessage(String message) {
        helpText = message;
    }
    public void setAcceptText(String accept) {
        acceptText = accept;
    }

    /**
     * Inflates first, then copies each attribute present in the XML: index 0 into acceptText, 1
     * into helpText, 2 into titleText; missing attributes keep their current values.
     */
    void readAttributes(AttributeSet attr) {
        inflateLayout();
        TypedArray typedArray = getContext().obtainStyledAttributes(attr, R.styleable.HelpButton);
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attribute = typedArray.getIndex(i);
            switch (attribute) {
                case 0:
                    acceptText = typedArray.getString(attribute);
                    break;
                case 1:
                    helpText = typedArray.getString(attribute);
                    break;
                case 2:
                    titleText = typedArray.getString(attribute);
                    break;
            }
        }
        typedArray.recycle();
    }
    /**
     * Built from code with no attributes, so every text starts unset except the empty title.
     */
    public HelpButton(Context context) {
        super(context);
        inflateLayout();
    }

    public HelpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public HelpButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    void inflateLayout() {
        inflate(getContext(), R.layout.view_help_button, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive button falls back to "Ok" when acceptText is null or empty; it has
                // no click listener, so it only closes the dialog.
                new AlertDialog.Builder(getContext())
                        .setTitle(titleText)
                        .setMessage(helpText)
                        .setPositiveButton(TextUtils.isEmpty(acceptText)?"Ok":  acceptText, null)
                        .show();
            }
        });
    }
}
