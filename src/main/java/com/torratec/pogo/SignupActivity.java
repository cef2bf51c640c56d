/*
 * Runs a multi-step signup in a ViewPager: phone number, code verification, name, home address,
 * email and photo. Each tap of the next button starts the visible page's server step through
 * Parse, either a cloud function or a user save. When that step succeeds, a shared completion
 * handler raises pageIndex, moves the pager and calls setupNavBar to refresh the next button. Text
 * watchers, the terms checkbox, the photo callback and a local location broadcast also call
 * setupNavBar, so the button follows the inputs. Name, step, address and photo state survive
 * recreation through the saved instance state, with the bitmap held in a static on MyApplication.
 */
package com.torratec.pogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.FormattedTextInput;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Controls.PhoneFormatTextWatcher;
import com.torratec.pogo.Controls.PlaceholderFormatTextWatcher;
import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;

import io.branch.referral.Branch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extends BaseActivity and uses inherited showProgressDialog, hideProgressDialog, promptGetPhoto,
 * getLastPhoto and the gotPhoto hook, which the signup steps depend on.
 */
public class SignupActivity extends BaseActivity {
    /**
     * These constants are positions both in pages and in the pager, so they must match the order
     * the pages are added in onCreate. next() advances by incrementing, so this numeric order is
     * also the screen order.
     */
    static final int PAGE_PHONE = 0;
    static final int PAGE_VERIFICATION = 1;
    static final int PAGE_NAME = 2;
    static final int PAGE_ADDRESS = 3;
    static final int PAGE_EMAIL = 4;
    static final int PAGE_PHOTO = 5;
    /**
     * PAGE_ZIP lies outside the 0 to 5 range of pages, so next() and setupNavBar reach it only
     * through their own cases, not by position.
     */
    static final int PAGE_ZIP = 999;



    ViewPager pager;
    View btnNext;
    NavigationBar navBar;
    FormattedTextInput inputPhone;
    FormattedTextInput inputVerification;
    FormattedTextInput inputZip;
    EditText inputFirstName;
    EditText inputLastName;
    ParseCircleImageView photoView;
    EditText inputEmail;
    /**
     * Set when the photo prompt opens and cleared in gotPhoto, so a recreated activity knows to
     * fetch the photo chosen while it was gone.
     */
    boolean gettingPhoto;
    /**
     * The chosen photo. A non-null value enables next on the photo page, and doNameAndPhoto
     * uploads it.
     */
    Bitmap photo;

    ButtonLayout btnAddress;
    TextView TOS;

    CheckBox chkTOS;

    /**
     * Page views taken from the activity layout. The adapter moves these same instances into the
     * pager rather than inflating new ones.
     */
    List<View> pages = new ArrayList<>();
    /**
     * The address picked through LocationPickerDialog and delivered by locationReceiver. It must
     * be set before the address page can advance.
     */
    Utils.Location homeLocation;
    /**
     * The current step. It is changed only by next(), back() and the restore in onCreate, and
     * setupNavBar reads it to choose the rule for the next button.
     */
    int pageIndex = PAGE_PHONE;

    /**
     * Receives the picked location as a serialized HashMap under the key location, rebuilds it
     * with Utils.Location.deserialize and re-checks the next button. A bundle without that key, or
     * a map that deserializes to null, is ignored.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null && bundle.containsKey("location")) {
                Utils.Location location = Utils.Location.deserialize((HashMap)bundle.getSerializable("location"));
                if (location != null) {
                    setHomeLocation(location);
                    setupNavBar();
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume, so the receiver is attached only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, so a got_location broadcast sent while the activity is
        // paused is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("got_location"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        btnNext = findViewById(R.id.btnNext);
        // Stays disabled until setupNavBar finds the current page's input valid.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.btnRight.setVisibility(View.GONE);
        // The left button steps back one page. From the name page, or from the first page, it logs
        // out instead.
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pages.add(findViewById(R.id.page_phone));
        pages.add(findViewById(R.id.page_verification));
        pages.add(findViewById(R.id.page_name));
        pages.add(findViewById(R.id.page_address));
        pages.add(findViewById(R.id.page_email));
        pages.add(findViewById(R.id.page_photo));

        pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem (ViewGroup container, int position, Object object) {
                // Removes the same page instance that instantiateItem added.
                container.removeView(pages.get(position));
            }

            @Override
            public Object instantiateItem (ViewGroup container, int position) {
                // The page views already belong to the inflated layout, and adding a view that
                // still has a parent throws, so each view is detached first.
                if (pages.get(position).getParent() != null) {
                    ((ViewGroup)pages.get(position).getParent()).removeView(pages.get(position));
                }

                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are matched by identity, because instantiateItem returns the page view
                // itself as the key.
                return view == object;
            }

            @Override
            public void setPrimaryItem (ViewGroup container, int position, Object object) {

            }
        });

        // One watcher is shared by every text field, so each keystroke re-runs setupNavBar for
        // whichever page is showing.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setupNavBar();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        inputPhone = (FormattedTextInput) findViewById(R.id.inputPhone);
        inputPhone.setFormatTextWatcher(new PhoneFormatTextWatcher(inputPhone));
        inputPhone.addTextChangedListener(tw);

        inputVerification = (FormattedTextInput)findViewById(R.id.inputVerificaiton);
        // The code field holds five characters with underscore placeholders, which matches the
        // length-5 check in setupNavBar.
        inputVerification.setFormatTextWatcher(new PlaceholderFormatTextWatcher(inputVerification, "_", 5));
        inputVerification.addTextChangedListener(tw);

        Button btnResend = (Button)findViewById(R.id.btnResend);
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the code with a null handler, so the call reports errors but never
                // advances the page.
                doLoginPhoneNum(inputPhone.getUnformattedInput(), SignupActivity.this, null);
            }
        });

        inputFirstName = (EditText)findViewById(R.id.inputFirstName);
        inputFirstName.addTextChangedListener(tw);
        inputLastName = (EditText)findViewById(R.id.inputLastName);
        inputLastName.addTextChangedListener(tw);

        photoView = (ParseCircleImageView)findViewById(R.id.imgPhoto);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before prompting so that onSaveInstanceState records it if the
                // activity is destroyed while the picker is open.
                gettingPhoto = true;
                doGetPhoto();
            }
        });

        inputEmail = (EditText)findViewById(R.id.inputEmail);
        inputEmail.addTextChangedListener(tw);

        btnAddress = (ButtonLayout) findViewById(R.id.btnHomeAddress);
        btnAddress.setCanDelete(false);
        btnAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker tagged home. The chosen place comes back through the
                // got_location broadcast handled by locationReceiver.
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.setTitle("Home Address");
                dialog.setLocationTag("home");
                dialog.show(getSupportFragmentManager(), "");
            }
        });

        TextView lblTOS = (TextView)findViewById(R.id.lblTOS);
        // LinkMovementMethod makes the anchor in the HTML label clickable. The SDK check picks the
        // fromHtml overload that exists on each platform level, using FROM_HTML_MODE_LEGACY on N
        // and later.
        lblTOS.setMovementMethod(LinkMovementMethod.getInstance());
        lblTOS.setLinkTextColor(ContextCompat.getColor(SignupActivity.this, R.color.colorWhite));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            lblTOS.setText(Html.fromHtml("I agree to Carpool's <a href=\"https://www.carpool.example/tos-mobile/\">Terms of Service</a>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            lblTOS.setText(Html.fromHtml("I agree to Carpool's <a href=\"https://www.carpool.example/tos-mobile/\">Terms of Service</a>"));
        }

        chkTOS = (CheckBox) findViewById(R.id.chkTOS);
        chkTOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking or clearing the box re-checks the phone page's next button, which
                // requires agreement.
                setupNavBar();
            }
        });

        // Restores what onSaveInstanceState wrote. A pending photo prompt takes precedence over
        // the cached photo, and the names, step and address are reapplied before the pager is
        // moved.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("gettingPhoto", false)) {
                // The activity was recreated while the prompt was open, so the latest result comes
                // from getLastPhoto.
                gotPhoto(getLastPhoto());
            }
            else if (savedInstanceState.getBoolean("hasPhoto"))
            {
                // The bitmap is not in the bundle; it was held in MyApplication.cachedPhoto during
                // save.
                gotPhoto(MyApplication.cachedPhoto);
            }
            inputFirstName.setText(savedInstanceState.getString("firstName"));
            inputLastName.setText(savedInstanceState.getString("lastName"));

            pageIndex = savedInstanceState.getInt("pageIndex");

            if (savedInstanceState.containsKey("address")) {
                setHomeLocation(Utils.Location.deserialize((HashMap)savedInstanceState.getSerializable("address")));
            }
        }

        // Shows the restored page, or the phone page on a fresh start.
        pager.setCurrentItem(pageIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("gettingPhoto", gettingPhoto);

        // The bitmap is kept out of the bundle and held in a static on MyApplication instead; only
        // a flag is saved here.
        if (photo != null) {
            outState.putBoolean("hasPhoto", true);
            MyApplication.cachedPhoto = photo;
        }
        outState.putString("firstName", inputFirstName.getText().toString());
        outState.putString("lastName", inputLastName.getText().toString());

        outState.putInt("pageIndex", pageIndex);

        if (homeLocation != null) {
            outState.putSerializable("address", Utils.Location.serialize(homeLocation));
        }

        super.onSaveInstanceState(outState);
    }

    void next()
    {
        // Runs after the current page's server step reports no error, because each do* method
        // calls it from its Parse callback. The page therefore advances only after a successful
        // server call.
        final OnCompletionHandler completionHandler = new OnCompletionHandler() {
            @Override
            public void onComplete() {
                // A verified user whose profile already passes Utils.validParseUser skips the
                // remaining pages.
                if (pageIndex == PAGE_VERIFICATION && Utils.validParseUser()) {
                    gotoMainActivity();
                }
                else {
                    pageIndex++;
                    // Going past the last page ends signup. Example: on PAGE_PHOTO (5) the
                    // increment gives 6, which equals pages.size(), so MainActivity opens.
                    if (pageIndex >= pages.size()) {
                        gotoMainActivity();
                    }
                    else {
                        // Shows the formatted number the code was sent to before the verification
                        // page appears.
                        if (pageIndex == PAGE_VERIFICATION) {
                            final TextView lblVerification = (TextView)findViewById(R.id.lblVerification);
                            lblVerification.setText("Enter the code sent to " + inputPhone.getFormattedInput());
                        }

                        // Hides the keyboard left open by the previous text page when moving to
                        // the address or photo page, both of which are driven by taps.
                        if (pageIndex == PAGE_PHOTO || pageIndex == PAGE_ADDRESS) {
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }

                        pager.setCurrentItem(pageIndex);
                        setupNavBar();
                    }
                }

            }
        };

        // Each case starts the server step for the visible page and passes it the completion
        // handler. The name and photo pages share doNameAndPhoto, which saves the names and the
        // photo if one is set.
        switch (pageIndex) {
            case PAGE_PHONE: {
                doLoginPhoneNum(inputPhone.getUnformattedInput(), this, completionHandler);
            }
            break;
            case PAGE_VERIFICATION: {
                doLoginVerification(inputPhone.getFormattedInput(), inputVerification.getUnformattedInput(), this, completionHandler);
            }
            break;
            case PAGE_NAME: {
                doNameAndPhoto(completionHandler);
                MyApplication.logEvent("signup_name");
            }
            break;
            case PAGE_PHOTO: {
                doNameAndPhoto(completionHandler);
                MyApplication.logEvent("signup_photo");
            }
            break;
            case PAGE_ADDRESS: {
                doAddress(completionHandler);
                MyApplication.logEvent("signup_address");
            }
            break;
            case PAGE_EMAIL: {
                doEmail(completionHandler);
                MyApplication.logEvent("signup_email");
            }
            break;
            case PAGE_ZIP:
                doZipCode(completionHandler);
                break;
        }
    }

    void back()
    {
        // By the name page the user is already logged in, so backing out from it logs out instead
        // of returning to verification.
        if (pageIndex == PAGE_NAME) {
            Utils.doLogout(SignupActivity.this);
            return;
        }

        // Example: from verification (1) this gives the phone page (0). From the phone page it
        // gives -1, which logs out.
        pageIndex--;
        if (pageIndex < 0) {
            Utils.doLogout(SignupActivity.this);
            return;
        }

        pager.setCurrentItem(pageIndex);
        setupNavBar();
    }

    void setupNavBar()
    {
        // Each case enables next only when its page's input is valid. Only the verification and
        // name cases set the left icon, so the other pages keep whichever icon was last set.
        switch (pageIndex) {
            case PAGE_PHONE:
                // The phone page needs the terms box checked and exactly ten characters of
                // unformatted input.
                btnNext.setEnabled(chkTOS.isChecked() && inputPhone.getUnformattedInput().length() == 10);
                break;
            case PAGE_VERIFICATION:
                btnNext.setEnabled(inputVerification.getUnformattedInput().length() == 5);
                navBar.btnLeft.setIcon(R.drawable.back);
                break;
            case PAGE_NAME:
                // The close icon reflects that leaving the name page logs out, as handled in
                // back().
                navBar.btnLeft.setIcon(R.drawable.close);
                btnNext.setEnabled(inputFirstName.getText().length() != 0 && inputLastName.getText().length() != 0 );
                break;
            case PAGE_PHOTO:
                btnNext.setEnabled(photo != null);
                break;
            case PAGE_ADDRESS:
                btnNext.setEnabled(homeLocation != null);
                break;
            case PAGE_EMAIL:
                btnNext.setEnabled(Utils.validEmailAddress(inputEmail.getText().toString()));
                break;
            case PAGE_ZIP:
                btnNext.setEnabled(inputZip.getUnformattedInput().length() == 5);
                break;
        }
    }

    /**
     * Asks the SendCode cloud function to send a code to the number read from inputPhone's
     * unformatted input. The handler runs only when Utils.handleParseError reports no error.
     */
    void doLoginPhoneNum(String phoneNum, final Context context, final OnCompletionHandler completionHandler)
    {
        showProgressDialog();

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("phoneNumber", inputPhone.getUnformattedInput());
        ParseCloud.callFunctionInBackground("SendCode", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                boolean isError = Utils.handleParseError(context, e);
                if (!isError && completionHandler != null) {
                    completionHandler.onComplete();
                }

                hideProgressDialog();
            }
        });
    }

    /**
     * Logs in in two stages. First the LogIn cloud function checks the code and returns a string,
     * which is passed to ParseUser.becomeInBackground as a session token. Then the installation is
     * linked to the user.
     */
    void doLoginVerification(String phoneNum, String verification, final Context context, final OnCompletionHandler completionHandler)
    {
        showProgressDialog();

        Map<String, Object> params = new HashMap<String, Object>();
        // The formatted number is reduced to digits, matching the unformatted form that SendCode
        // received.
        params.put("phoneNumber", Utils.digitsOnly(phoneNum));
        params.put("codeEntry", verification);

        ParseCloud.callFunctionInBackground("LogIn", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                // On a cloud error the dialog is hidden here, because the second login stage never
                // starts.
                if (Utils.handleParseError(context, e)) {
                    hideProgressDialog();
                }
                else {
                    ParseUser.becomeInBackground((String) result, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            boolean isError = Utils.handleParseError(context, e);
                            if (!isError) {
                                ParseInstallation installation;
                                installation = ParseInstallation.getCurrentInstallation();
                                installation.put("user", ParseUser.getCurrentUser());
                                // The installation save is not awaited, so login continues
                                // whatever its outcome.
                                installation.saveInBackground();
                                if (ParseUser.getCurrentUser() != null) {
                                    // Branch receives the user's object id as identity and an
                                    // installevent action, but only when a current user exists.
                                    Branch.getInstance().setIdentity(ParseUser.getCurrentUser().getObjectId());
                                    // Track first installation begin
                                    Branch.getInstance().userCompletedAction("installevent");
                                }

                                // Returning here skips hideProgressDialog because gotoMainActivity
                                // forces the dialog closed itself.
                                if (Utils.validParseUser()) {
                                    gotoMainActivity();
                                    return;
                                } else if (completionHandler != null) {
                                    completionHandler.onComplete();
                                }
                            }
                            hideProgressDialog();
                        }
                    });
                }
            }
        });
    }


    /**
     * Writes both names and, when a photo is set, a JPEG of it at quality 80 under a random UUID
     * filename, then saves the user. The handler runs only after a save with no error.
     */
    void doNameAndPhoto(final OnCompletionHandler completionHandler)
    {
        showProgressDialog();

        ParseUser.getCurrentUser().put("firstName", inputFirstName.getText().toString());
        ParseUser.getCurrentUser().put("lastName", inputLastName.getText().toString());

        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byteArray = stream.toByteArray();
            ParseUser.getCurrentUser().put("picture", new ParseFile(UUID.randomUUID() + ".jpg", byteArray));
        }

        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                boolean isError = Utils.handleParseError(SignupActivity.this, e);
                if(!isError && completionHandler != null) {
                    completionHandler.onComplete();
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Copies the picked place and its geo point onto the user and clears neighborhood, then saves.
     * With no homeLocation the save still runs but leaves these fields alone.
     */
    void doAddress(final OnCompletionHandler completionHandler)
    {
        if (homeLocation != null) {
            ParseUser user = ParseUser.getCurrentUser();
            user.put("homeLocation", homeLocation.place);
            user.put("location", homeLocation.geoPoint);
            user.remove("neighborhood");
        }

        showProgressDialog();

        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                boolean isError = Utils.handleParseError(SignupActivity.this, e);
                if(!isError && completionHandler != null) {
                    completionHandler.onComplete();
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Resolves the ZIP to a ParseGeoPoint with Utils.locationFromZip, then stores the ZIP and the
     * point on the user and saves. The outer callback hides a dialog right after starting the
     * save, and the save callback hides its own dialog when it finishes.
     */
    void doZipCode(final OnCompletionHandler completionHandler)
    {
        showProgressDialog();
        Utils.locationFromZip(inputZip.getUnformattedInput(), new Utils.CompletionHandler() {
            @Override
            public void onComplete(Object result, Object error) {
                boolean isError = Utils.handleGenericError(SignupActivity.this, error);
                if(!isError)
                {
                    ParseUser.getCurrentUser().put("zip", inputZip.getUnformattedInput());
                    ParseUser.getCurrentUser().put("location", (ParseGeoPoint)result);

                    showProgressDialog();
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            boolean isError = Utils.handleParseError(SignupActivity.this, e);
                            if(!isError && completionHandler != null) {
                                completionHandler.onComplete();
                            }
                            hideProgressDialog();
                        }
                    });

                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Sets the email and saves. Next is enabled on this page only when Utils.validEmailAddress
     * accepts the text.
     */
    void doEmail(final OnCompletionHandler completionHandler)
    {
        showProgressDialog();

        ParseUser.getCurrentUser().setEmail(inputEmail.getText().toString());

        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                boolean isError = Utils.handleParseError(SignupActivity.this, e);
                if(!isError) {
                    completionHandler.onComplete();
                }
                hideProgressDialog();
            }
        });
    }

    void doGetPhoto()
    {
        promptGetPhoto();
    }

    /**
     * Receives the picked bitmap. A null bitmap leaves the image view unchanged but still clears
     * photo, which disables next on the photo page.
     */
    @Override
    protected void gotPhoto(Bitmap bitmap)
    {
        gettingPhoto = false;
        photo = bitmap;
        if (photo != null) {
            photoView.setImageBitmap(photo);
        }
        setupNavBar();
    }

    /**
     * Ends signup: forces the progress dialog closed, tags the analytics tracker with the user's
     * object id, opens MainActivity and finishes, so the back button does not return to signup.
     */
    void gotoMainActivity()
    {
        hideProgressDialogForced();

        MyApplication application = (MyApplication) getApplication();
        MyApplication.getDefaultTracker(SignupActivity.this).set("&uid", ParseUser.getCurrentUser().getObjectId());

        startActivity(new Intent(SignupActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Also updates the address button's label. The null check lets this run even when btnAddress
     * is not yet bound.
     */
    void setHomeLocation(Utils.Location location)
    {
        homeLocation = location;
        if (homeLocation != null && btnAddress != null) {
            btnAddress.setText(homeLocation.address);
        }
    }
}
