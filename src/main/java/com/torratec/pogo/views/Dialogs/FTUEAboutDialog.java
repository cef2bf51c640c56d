/*
 * Shows a full-screen dialog that asks the current user for an about text and saves it on their
 * ParseUser. Skip dismisses without saving. Done rejects empty input with an alert; otherwise it
 * puts the text on the current user, saves it in the background, and dismisses only when
 * Utils.handleParseError reports no error. Typed text survives recreation because
 * onSaveInstanceState writes it under "about" and onCreateView restores it from the bundle.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

public class FTUEAboutDialog extends FullscreenDialog
{
    EditText inputAbout;

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The style is set before the dialog window is created so the full-screen theme applies.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.ftue_view_about, container, false);

        NavigationBar navBar = (NavigationBar) view.findViewById(R.id.navBar);
        navBar.btnLeft.setIcon(R.drawable.close_white);
        // The close button is hidden, so Skip on the right is the way to leave without saving.
        navBar.btnLeft.setVisibility(View.INVISIBLE);
        navBar.btnRight.setVisibility(View.VISIBLE);
        navBar.btnRight.setText("Skip");
        navBar.lblTitle.setText("");

        navBar.btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Init edit view
        inputAbout = (EditText)view.findViewById(R.id.inputAbout);

        // Init value
        if(savedInstanceState != null)
        {
            // Restores text written by onSaveInstanceState under the same "about" key.
            inputAbout.setText(savedInstanceState.getString("about"));
        }

        // Done button
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // TextUtils.isEmpty only catches null or zero-length text, so input made only of
                // spaces passes and is saved.
                if(TextUtils.isEmpty(inputAbout.getText()))
                {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Empty about text")
                            .setMessage("Please fill in your about text.")
                            .setPositiveButton("Ok", null)
                            .show();
                }
                else
                {
                    // The value is put on the current user object before the save, and "about" is
                    // the key it is stored under.
                    ParseUser.getCurrentUser().put("about", inputAbout.getText().toString());

                    showProgressDialog();
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            hideProgressDialog();

                            // Show error
                            if(!Utils.handleParseError(getContext(), e))
                                dismiss();
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses inputAbout, which is assigned in onCreateView, so this needs the view to have been
        // created.
        outState.putString("about", inputAbout.getText().toString());
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
