/*
 * Shows a full-screen dialog that hosts a FindDriverFragment for picking drivers for a pickup,
 * drop-off, date and time, and can save the picks onto a ride. Callers first pass the search
 * values through initWithRide or initWithParams; onCreateView hands them to the child fragment and
 * registers this dialog as its MessageListener. When the fragment sends "got_discover_selection",
 * message either just dismisses or writes the selected drivers to the ride's "drivers" field and
 * saves it before dismissing.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.MessageListener;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.FindDriverFragment;

import java.util.Date;
import java.util.List;

public class FindDriverDialog extends FullscreenDialog implements MessageListener
{
    NavigationBar navBar;
    FindDriverFragment findDriverFragment;

    Utils.Location pickup;
    Utils.Location dropoff;
    Date date;
    Date time;
    ParseObject ride;

    /**
     * Delegates to the child fragment, so this only works once onCreateView has created or found
     * it.
     */
    List<ParseObject> getDrivers()
    {
        return findDriverFragment.getDrivers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View rootView = inflater.inflate(R.layout.dialog_find_driver, container, false);

        navBar = (NavigationBar) rootView.findViewById(R.id.navBar);
        navBar.lblTitle.setText("Drivers");
        navBar.btnLeft.setIcon(R.drawable.close);

        navBar.btnLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        navBar.btnRight.setVisibility(View.INVISIBLE);

        // Init discovery fragment
        findDriverFragment = (FindDriverFragment)getChildFragmentManager().findFragmentByTag("discover");
        if(findDriverFragment == null)
            findDriverFragment = new FindDriverFragment();

        // The parameters and listener are applied again each time the view is built, since the
        // dialog sets them on the fragment from its own fields.
        findDriverFragment.setParams(pickup, dropoff, date, time);
        findDriverFragment.setListener(this);
        findDriverFragment.setAllowDeselect(false);

        // Adding the fragment only on a fresh start avoids a second copy next to the restored one.
        if(savedInstanceState == null)
            getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, findDriverFragment, "discover").commit();

        return rootView;
    }

    public void message(String message)
    {
        // Any other message is ignored.
        if(message.equals("got_discover_selection"))
        {
            // Without a ride there is nothing to save, and an empty selection is not written, so
            // both cases just close the dialog.
            if(ride == null || findDriverFragment.getDrivers().isEmpty())
                dismiss();
            else
            {
                // The ride's "drivers" field is replaced with the value Utils.getUsers builds from
                // the current selection.
                ride.put("drivers", Utils.getUsers(findDriverFragment.getDrivers()));

                // Dismisses once the save succeeds; a failed save is reported and keeps the dialog
                // open.
                ride.saveInBackground(new SaveCallback()
                {
                    @Override
                    public void done(ParseException e)
                    {
                        if(!Utils.handleParseError(getContext(), e))
                            dismiss();
                    }
                });
            }
        }
    }

    /**
     * Keeps the ride so message can later save drivers on it, and takes the search values from its
     * pickupPlace, dropOffPlace, date and time fields. A missing place becomes a null location.
     */
    public void initWithRide(ParseObject theRide)
    {
        ride = theRide;
        initWithParams(
                theRide.getParseObject("pickupPlace") != null ? new Utils.Location(theRide.getParseObject("pickupPlace")) : null,
                theRide.getParseObject("dropOffPlace") != null ? new Utils.Location(theRide.getParseObject("dropOffPlace")) : null,
                theRide.getDate("date"),
                theRide.getDate("time"));
    }

    /**
     * Only stores the values; they reach the fragment when onCreateView runs, so call this before
     * the dialog's view is created.
     */
    public void initWithParams(Utils.Location thePickup, Utils.Location theDropoff, Date theDate, Date theTime)
    {
        pickup = thePickup;
        dropoff = theDropoff;
        date = theDate;
        time = theTime;
    }
}
