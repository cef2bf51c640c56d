/*
 * Shows a full-screen dialog with a single text field for writing a message, with an optional
 * title, hint and starting text. The hint and text setters store their values and also push them
 * into the EditText once it exists; onCreateView applies the stored values when it builds the
 * view, so these setters work before or after showing. getMessage reads the live field once the
 * view exists and otherwise returns the stored text. Close clears the field before dismissing, so
 * getMessage then returns an empty string, while Done dismisses and keeps the text.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;

public class CreateMessageDialog extends FullscreenDialog
{
    NavigationBar navBar;

    String title;
    String hint = "Say something...";
    String text;

    /**
     * Read only in onCreateView, so a title set after the view exists is not shown.
     */
    public void setTitle(String title) { this.title = title; }

    public void setHint(String theHint)
    {
        hint = theHint;
        if(input != null)
            input.setHint(hint);
    }

    public void setText(String theText)
    {
        text = theText;
        if(input != null)
            input.setText(text);
    }

    public String getMessage()
    {
        // Before the view is built this returns whatever setText stored, which may be null.
        return input != null ? input.getText().toString() : text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_create_message, container, false);

        navBar = (NavigationBar) view.findViewById(R.id.navBar);
        // A null or empty title falls back to "Write Message".
        navBar.lblTitle.setText(!TextUtils.isEmpty(title) ? title : "Write Message");
        navBar.btnLeft.setIcon(R.drawable.close);

        navBar.btnLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the field first makes a closed dialog report an empty message through
                // getMessage.
                input.setText("");
                dismiss();
            }
        });

        navBar.btnRight.setVisibility(View.VISIBLE);
        navBar.btnRight.setText("Done");
        navBar.btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        input = (EditText)view.findViewById(R.id.inputMessage);
        input.setHint(hint);
        input.setText(text);

        return view;
    }
}
