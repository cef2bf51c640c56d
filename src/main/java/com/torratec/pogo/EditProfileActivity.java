/*
 * Lets the signed-in user edit their own profile: name, email, about text, carpool interest, home
 * address and photo. onCreate wires up the views. fetchDataAndState then refreshes the current
 * user from the server, and doSetup copies its fields into the form, unless the activity was
 * recreated, in which case the restored view values are kept. A new home address arrives through a
 * local broadcast from the location picker, tagged with TAG_HOME, and a new photo arrives through
 * gotPhoto; both stay in fields until Save. doSave checks the name, writes every field onto the
 * current user and saves it in the background, finishing only when the save succeeds.
 */
package com.torratec.pogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.LocationPickerFragment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class EditProfileActivity extends BaseActivity {

    NavigationBar navBar;
    ParseCircleImageView imgPhoto;
    /**
     * Tag given to the location picker and checked on each broadcast, so only locations picked for
     * the home-address field are applied.
     */
    static final String TAG_HOME = "home";
    EditText inputAbout;
    EditText inputEmail;
    EditText inputName;
    /**
     * The user's home Place. It can be a pointer whose data has not been fetched, which is why
     * doSave checks isDataAvailable before writing it.
     */
    ParseObject homeLocation;
    /**
     * A photo chosen in this session. While it is null, doSave leaves the stored picture as it is.
     */
    Bitmap photo;
    ButtonLayout btnCarpool;
    Switch switchCarpool;
    /**
     * True when onCreate received saved state. It keeps doSetup from overwriting values the views
     * restored themselves.
     */
    boolean restoredState;

    /**
     * Registered in onResume and unregistered in onPause, so locations are received only while the
     * activity is in the foreground.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if ((bundle != null) && (bundle.containsKey("location"))) {

                // The location travels as a serialized map. A null result from deserialize means
                // nothing usable came back, and the broadcast is ignored.
                Utils.Location location = Utils.Location.deserialize((HashMap<String, Object>) bundle.getSerializable("location"));
                if (location == null)
                    return;

                // Calling equals on the constant also handles a broadcast with no tag, which is
                // ignored like any other tag.
                if (TAG_HOME.equals(bundle.getString(Constants.USER_DATA_KEY)))
                {
                    homeLocation = location.place;
                    btnHomeAddress.setText(homeLocation.getString("address"));
                }
            }
        }
    };

    /**
     * Assigned in onCreate. Broadcasts can only arrive after onResume registers the receiver, so
     * it is set before the receiver uses it.
     */
    ButtonLayout btnHomeAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Recorded first so that doSetup, which runs after the background fetch, knows whether to
        // fill the fields.
        restoredState = (savedInstanceState != null);

        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.lblTitle.setText(Constants.PageNames.EDIT_PROFILE);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        navBar.btnRight.setText("Save");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });

        btnHomeAddress = (ButtonLayout) findViewById(R.id.btnHomeAddress);
        btnHomeAddress.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        btnHomeAddress.setCanDelete(false);

        btnHomeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.setPageTracking(Constants.PageNames.HOME_ADDRESS);
                dialog.setTitle(Constants.PageNames.HOME_ADDRESS);
                // The tag comes back in the picker's broadcast under USER_DATA_KEY, which is how
                // the receiver knows the result is for this field.
                dialog.setLocationTag(TAG_HOME);
                dialog.show(getSupportFragmentManager(), "");

            }
        });

        inputEmail = (EditText) findViewById(R.id.inputEmail);
        inputAbout = (EditText) findViewById(R.id.inputAbout);
        inputName = (EditText) findViewById(R.id.inputName);

        imgPhoto = (ParseCircleImageView) findViewById(R.id.imgPhoto);

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptGetPhoto();
            }
        });

        // A bitmap picked before recreation is kept in MyApplication.cachedPhoto, with only a flag
        // in the Bundle. Without that flag the user's stored picture is shown instead.
        if ((savedInstanceState != null) && (savedInstanceState.getBoolean("hasPhoto"))) {
            photo = MyApplication.cachedPhoto;
            imgPhoto.setImageBitmap(photo);
        } else {
            imgPhoto.setParseFile(ParseUser.getCurrentUser().getParseFile("picture"));
        }

        btnCarpool = ((ButtonLayout)findViewById(R.id.btnCarpool));
        btnCarpool.setCanDelete(false);

        switchCarpool = ((Switch)findViewById(R.id.switchCarpool));

        // Checked by default until doSetup sets the user's real wantCarpool value on first load.
        switchCarpool.setChecked(true);

        switchCarpool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                btnCarpool.setText(isChecked ? "Interested in carpool" : "");
            }
        });

        // Runs after all views are wired, because doSetup writes to them.
        fetchDataAndState();
    }

    @Override
    public void onResume() {
        Utils.trackPageView(this, Constants.PageNames.EDIT_PROFILE);
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, LocationPickerFragment.broadcastFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    void fetchDataAndState() {
        showProgressDialog();
        // doSetup runs whether or not the fetch succeeded, reading whatever values the current
        // user object holds.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                doSetup();
                hideProgressDialog();
            }
        });
    }

    void doSetup() {
        ParseUser user = ParseUser.getCurrentUser();
        // Skipped after recreation so the text and switch state the views restored are not
        // replaced by server values.
        if (!restoredState) {
            switchCarpool.setChecked(user.getBoolean("wantCarpool"));
            inputEmail.setText(user.getEmail());
            inputAbout.setText(user.getString("about"));
            inputName.setText(Utils.fullName(user));
        }
        // Set directly because setChecked fires the listener only when the state changes. For
        // example, if wantCarpool is true and the switch was already checked, the listener never
        // runs and the label would stay empty.
        btnCarpool.setText(switchCarpool.isChecked() ? "Interested in carpool" : "");
        // Read even after recreation, so a home address picked before recreation is replaced by
        // the user's stored one.
        homeLocation = user.getParseObject("homeLocation");
        if (homeLocation != null) {
            showProgressDialog();
            homeLocation.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // On failure the label stays unchanged and homeLocation stays an unfetched
                    // pointer, which doSave then skips because its data is not available.
                    if (e == null) {
                        homeLocation = parseObject;
                        btnHomeAddress.setText(homeLocation.getString("address"));
                    }
                    hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The bitmap goes to a static cache rather than into the Bundle, and the flag tells
        // onCreate to read it back.
        if (photo != null) {
            outState.putBoolean("hasPhoto", true);
            MyApplication.cachedPhoto = photo;
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void gotPhoto(Bitmap bitmap) {
        // Assigned even when null, so a null result drops any earlier pick and doSave keeps the
        // stored picture.
        photo = bitmap;

        if (bitmap != null)
            imgPhoto.setImageBitmap(photo);
    }

    boolean validateInput() {
        // Rejects a name that splits into fewer than two parts, which also guarantees the names[1]
        // that doSave reads.
        String[] names = Utils.parseFirstLastName(inputName.getText().toString());
        if (names.length < 2) {
            new AlertDialog.Builder(this)
                    .setTitle(Constants.PageNames.INVALID_NAME)
                    .setMessage("Please provide a first name and last name.")
                    .setPositiveButton("Ok", null)
                    .show();
            return false;
        }

        // An invalid email only shows a warning; it does not block saving.
        if (!TextUtils.isEmpty(inputEmail.getText().toString()) && !Utils.validEmailAddress(inputEmail.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid email")
                    .setMessage("Please enter a valid email address.")
                    .setPositiveButton("Ok", null)
                    .show();
        }

        return true;
    }

    void doSave() {
        if (!validateInput())
            return;

        ParseUser user = ParseUser.getCurrentUser();

        // Written only when the place's data is loaded. The place's geo point also goes to the
        // user's "location", and any "neighborhood" value is cleared.
        if (homeLocation != null && homeLocation.isDataAvailable())
        {
            user.put("homeLocation", homeLocation);
            user.put("location", homeLocation.getParseGeoPoint("location"));
            user.remove("neighborhood");
        }

        // Safe to index 1 here because validateInput has already required at least two parts.
        String[] names = Utils.parseFirstLastName(inputName.getText().toString());
        user.put("firstName", names[0]);
        user.put("lastName", names[1]);

        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 80, saved under a random UUID file name so each upload gets its own
            // name.
            photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] data = stream.toByteArray();
            ParseFile parsePicture = new ParseFile(UUID.randomUUID().toString() + ".jpg", data);
            user.put("picture", parsePicture);

        }

        user.put("wantCarpool", switchCarpool.isChecked());

        // An empty box leaves the existing email unchanged instead of clearing it.
        if (!TextUtils.isEmpty(inputEmail.getText().toString()))
            user.setEmail(inputEmail.getText().toString());

        user.put("about", inputAbout.getText().toString());

        showProgressDialog();
        // The screen finishes only on success. On an error the form stays open with the user's
        // edits, so the save can be tried again.
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                hideProgressDialog();
                if (!Utils.handleParseError(EditProfileActivity.this, e)) {
                    finish();
                }
            }
        });
    }
}
