/*
 * Shows a caller-chosen layout fullscreen and dismisses it when the user taps anywhere on the root
 * view or on its btnDone button.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

public class NotificationDialog extends FullscreenDialog {
    int layoutId;

    public NotificationDialog() {
    }

    /**
     * Must be set before the view is created, and the layout must contain a view with id btnDone.
     */
    public void setLayoutId(int id) {
        layoutId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutId, container, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationDialog.this.dismiss();
            }
        });
        v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }
}
