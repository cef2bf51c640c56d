/*
 * Hosts a LocationPickerFragment in a fullscreen dialog and keeps the location it reports.
 * onCreateView finds or adds the child fragment, and onStart then gives it a handler and the
 * initial search text. When a location is picked it is stored and the dialog is dismissed; the
 * caller reads getLocation afterwards, which is null if the dialog was closed with the left
 * button. The title, tag and initial search must be set before the dialog is shown.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.LocationPickerFragment;

public class LocationPickerDialog extends FullscreenDialog {
    String title;
    String initialSearch;
    String locationTag;
    NavigationBar navBar;
    LocationPickerFragment fragment;
    Utils.Location selectedLocation;

    public LocationPickerDialog() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocationTag(String tag) {
        locationTag = tag;
    }

    public void setInitialSearch(String search) {
        this.initialSearch = search;
    }

    public Utils.Location getLocation() {
        return selectedLocation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Maps the two known titles to their analytics screen names; any other title, including
        // null, is tracked as given.
        String screenName = title;

        if ("Pickup Location".equals(title)) {
            screenName = "Set Pickup Location";
        } else if ("Drop-Off Location".equals(title)) {
            screenName = "Set Drop-off Location";
        }

        Utils.trackPageView(getContext(), screenName);

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start; it relies on onCreateView having already assigned fragment.
        fragment.setLocationHandler(new LocationPickerFragment.LocationHandler() {
            @Override
            public void onLocation(Utils.Location location) {
                selectedLocation = location;
                dismiss();
            }
        });
        fragment.initialSearch = initialSearch;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_location_picker, container, false);

        navBar = (NavigationBar) v.findViewById(R.id.navBar);
        navBar.lblTitle.setText(!TextUtils.isEmpty(title) ? title : "Choose Location");
        navBar.btnLeft.setIcon(R.drawable.close);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        navBar.btnRight.setVisibility(View.INVISIBLE);

        // Reuses a fragment already restored under the "location" tag so recreation does not add a
        // second one; only a newly created fragment receives locationTag.
        fragment = (LocationPickerFragment) getChildFragmentManager().findFragmentByTag("location");
        if (fragment == null) {
            fragment = new LocationPickerFragment();
            getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, "location").commit();
            fragment.setUserData(locationTag);
        }

        return v;
    }
}
