/*
 * Shows a full-screen dialog built from a layout the caller chooses, whose btnDone view closes it;
 * the layout id is kept across recreation through the saved state bundle.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

public class InfoDialog extends FullscreenDialog {

    /**
     * Inflated as it stands in onCreateView, so it has to be set before the view is created or be
     * restored from saved state.
     */
    int layoutId;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
        if (savedInstanceState != null) {
            // Falls back to the current value when the bundle has no layoutId entry.
            layoutId = savedInstanceState.getInt("layoutId", layoutId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layoutId", layoutId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
