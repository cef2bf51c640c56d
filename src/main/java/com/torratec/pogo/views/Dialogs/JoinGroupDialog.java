/*
 * Shows a three-button prompt about joining a group and records which button was pressed before
 * dismissing. The caller sets the title and message beforehand, then reads getSelection after
 * dismissal: 0 for btnCode, 1 for btnRequest, 2 for btnCancel.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

public class JoinGroupDialog extends FullscreenDialog {
    String title;
    String message;
    /**
     * Stays 2 if the dialog is closed without pressing a button, which reads the same as btnCancel.
     */
    int selection = 2;

    public JoinGroupDialog() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Meaningful only after dismissal; until a button is pressed it holds the cancel value.
     */
    public int getSelection() {
        return selection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_join_group, container, false);

        TextView lblTitle = (TextView)v.findViewById(R.id.lblTitle);
        // An empty or null title or message hides its label instead of leaving blank space.
        if (!TextUtils.isEmpty(title)) {
            lblTitle.setText(title);
        } else {
            lblTitle.setVisibility(View.GONE);
        }

        TextView lblMsg = (TextView)v.findViewById(R.id.lblMessage);
        if (!TextUtils.isEmpty(message)) {
            lblMsg.setText(message);
        } else {
            lblMsg.setVisibility(View.GONE);
        }

        v.findViewById(R.id.btnCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection = 0;
                dismiss();
            }
        });

        v.findViewById(R.id.btnRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection = 1;
                dismiss();
            }
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selection = 2;
                dismiss();
            }
        });

        return v;
    }
}
