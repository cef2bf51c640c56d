/*
 * Shows a fullscreen prompt for a code. The optional title and message must be set before showing,
 * and empty ones are hidden. OK hides the keyboard, stores the typed text and dismisses; Cancel
 * hides the keyboard and dismisses without storing. A caller reads getCode after dismissal, and
 * null means OK was never pressed.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.R;

public class CodeEntryDialog extends FullscreenDialog {
    String title;
    String message;
    String code;
    public void setTitle(String title){
        this.title = title;
    }
    public void setMessage(String message){
        this.message = message;
    }
    public String getCode(){
        return code;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_enter_code, container, false);
        TextView lblTitle = (TextView) v.findViewById(R.id.lblTitle);
        if(!TextUtils.isEmpty(title)) {
            lblTitle.setText(title);
        }else {
            lblTitle.setVisibility(View.GONE);
        }
        TextView lblMessage = (TextView) v.findViewById(R.id.lblMessage);
        if(!TextUtils.isEmpty(message)) {
            lblMessage.setText(message);
        }else {
            lblMessage.setVisibility(View.GONE);
        }
        v.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the tapped button's window token before the
                // dialog goes away.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The text is read only when OK is pressed, and it can be an empty string, which
                // differs from the null left by Cancel.
                code = ((EditText)v.findViewById(R.id.inputCode)).getText().toString();
                CodeEntryDialog.this.dismiss();
            }
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                CodeEntryDialog.this.dismiss();
            }
        });

        return v;
    }
}
