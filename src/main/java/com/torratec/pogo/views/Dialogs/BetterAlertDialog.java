/*
 * Provides an alert in a fullscreen dialog fragment with a builder-style API. Each setter stores a
 * title, message, list items or a button label with its listener and returns this for chaining.
 * onCreateView builds the view from these fields, so the setters must be called before the dialog
 * is shown. An empty title, message or label hides its view, and tapping an item or button calls
 * its listener with this dialog and then dismisses it.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

/**
 * DialogInterface's dismiss is satisfied by DialogFragment's own dismiss, so listeners can close
 * the dialog through the interface.
 */
public class BetterAlertDialog extends FullscreenDialog implements DialogInterface {
    String title;
    String message;
    String[] items;
    /**
     * Receives the tapped item's index in the items array.
     */
    DialogInterface.OnClickListener itemlistener;
    String lblPos;
    String lblNeg;
    OnClickListener posListener;
    OnClickListener negListener;

    public BetterAlertDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public BetterAlertDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public BetterAlertDialog setItems(String[] items, DialogInterface.OnClickListener itemlistener) {
        this.items = items;
        this.itemlistener = itemlistener;
        return this;
    }

    public BetterAlertDialog setPositiveButton(String lblPos, OnClickListener posListener) {
        this.lblPos = lblPos;
        this.posListener = posListener;
        return this;
    }

    public BetterAlertDialog setNegativeButton(String lblNeg, OnClickListener negListener) {
        this.lblNeg = lblNeg;
        this.negListener = negListener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_better_alert, container, false);

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        if (!TextUtils.isEmpty(title)) {
            lblTitle.setText(title);
        } else {
            lblTitle.setVisibility(View.GONE);
        }

        TextView lblMessage = (TextView) view.findViewById(R.id.lblMessage);
        if (!TextUtils.isEmpty(message)) {
            lblMessage.setText(message);
        } else {
            lblMessage.setVisibility(View.GONE);
        }


        // Each item gets its own inflated row, and which is a final copy of i for the click
        // listener. For example, items {"A","B"} report 0 and 1.
        if (items != null) {
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            for (int i = 0; i < items.length; i++) {
                TextView item = (TextView) inflater.inflate(R.layout.view_alert_dialog_item, itemLayout, false);
                item.setText(items[i]);
                final int which = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemlistener != null) {
                            itemlistener.onClick(BetterAlertDialog.this, which);
                        }
                        dismiss();
                    }
                });
                itemLayout.addView(item);
            }

        }

        TextView btnPos = (TextView) view.findViewById(R.id.btnPos);
        // A null or empty label hides the button, but the listener is still attached.
        btnPos.setVisibility(TextUtils.isEmpty(lblPos) ? View.GONE : View.VISIBLE);
        btnPos.setText(lblPos);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (posListener != null) {
                    // Both buttons pass 0 as which, so one listener shared by both cannot tell
                    // them apart by that argument.
                    posListener.onClick(BetterAlertDialog.this, 0);
                }
                dismiss();
            }
        });
        TextView btnNeg = (TextView) view.findViewById(R.id.btnNeg);
        btnNeg.setVisibility(TextUtils.isEmpty(lblNeg) ? View.GONE : View.VISIBLE);
        btnNeg.setText(lblNeg);
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negListener != null) {
                    negListener.onClick(BetterAlertDialog.this, 0);
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void cancel() {

    }
}
