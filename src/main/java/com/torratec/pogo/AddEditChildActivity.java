/*
 * Lets the user create or edit a Parse "Child" record: first and last name, a grade-derived date
 * of birth, phone, special instructions and photo. onCreate takes a cached ParseObject named by
 * the "cacheId" extra, wires the inputs, and calls fetchDataAndState. That refreshes the child
 * from the server, then runs doSetup, which fills the form and separately fetches the linked
 * "privateData" object for the phone. Photos arrive through BaseActivity's gotPhoto and are held
 * in photo/photoCleared until doSave writes every field back, saves in the background and closes
 * the screen on success.
 */
package com.torratec.pogo;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.FormattedTextInput;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Controls.PhoneFormatTextWatcher;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.PickerDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class AddEditChildActivity extends BaseActivity {
    /**
     * Null means add mode; doSave creates a new "Child" object only when saving.
     */
    ParseObject child;

    NavigationBar navBar;
    EditText inputFirstName;
    TextView inputDOB;
    FormattedTextInput inputPhone;
    EditText inputSpecialInstructions;
    ParseCircleImageView imgPhoto;
    EditText inputPassphrase;
    /**
     * Newly picked bitmap not yet uploaded; when set it takes priority over the stored "picture"
     * in both doSetup and doSave.
     */
    Bitmap photo;
    /**
     * Set when the user chose Clear Photo, so doSave removes "picture" instead of leaving it.
     */
    boolean photoCleared;

    /**
     * Set either from the grade picker or from the stored "dob"; doSave writes it only when
     * non-null.
     */
    Date DOB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_child);

        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("cacheId")) {
            child = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
        }

        navBar = (NavigationBar)findViewById(R.id.navBar);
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

        // The title depends only on whether a cached child was found, before any fetch.
        navBar.lblTitle.setText(child == null ? "Add Child" : "Edit Child");

        inputFirstName = findViewById(R.id.inputFirstName);
        inputSpecialInstructions = findViewById(R.id.inputSpecialInstructions);
        inputPassphrase = findViewById(R.id.inputPassphrase);
        inputDOB = findViewById(R.id.inputDOB);
        inputPhone = findViewById(R.id.inputPhone);
        inputPhone.setFormatTextWatcher(new PhoneFormatTextWatcher(inputPhone,true));

        ((TextView)findViewById(R.id.lblMoreInfo)).setMovementMethod(LinkMovementMethod.getInstance());

        // The two-argument Html.fromHtml with a mode flag exists only from API 24, so older
        // devices use the single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)findViewById(R.id.lblMoreInfo)).setText(Html.fromHtml("*For more detailed privacy and usage information please see <a href=\"https://www.rides-app.example/faq-mobile/\">Pogo's FAQ here.</a>", Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            ((TextView)findViewById(R.id.lblMoreInfo)).setText(Html.fromHtml("*For more detailed privacy and usage information please see <a href=\"https://www.rides-app.example/faq-mobile/\">Pogo's FAQ here.</a>"));
        }

        inputDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialog dialog = new PickerDialog();
                dialog.setNames(Utils.grades);
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        // The picker's value is turned into a date by Utils.dateForGrade, and the
                        // label shows the chosen grade name rather than a formatted date.
                        DOB = Utils.dateForGrade(((PickerDialog) dialog).getValue());
                        inputDOB.setText(((PickerDialog)dialog).getSelectedName());
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });

        imgPhoto = findViewById(R.id.imgPhoto);
        imgPhoto.setDefaultResourceId(R.drawable.giraffe_kidsavatar);
        imgPhoto.setImageResource(R.drawable.giraffe_kidsavatar);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptGetPhotoWithClear();
            }
        });

        // Only a flag goes in the Bundle; the bitmap itself is read back from the static
        // MyApplication.cachedPhoto that onSaveInstanceState filled.
        if(savedInstanceState != null && savedInstanceState.getBoolean("hasPhoto")) {
            photo = MyApplication.cachedPhoto;
            imgPhoto.setImageBitmap(photo);
        }

        // Runs last because doSetup writes into the views looked up above.
        fetchDataAndState();
    }

    @Override
    public void onResume() {
        Utils.trackPageView(this, child == null ? "Add Child" : "Edit Child Profile");
        super.onResume();
    }
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(photo != null) {
            savedInstanceState.putBoolean("hasPhoto", true);
            MyApplication.cachedPhoto = photo;
        }
    }
    /**
     * The base call stores newPhoto in MyApplication.cachedPhoto, so reading it back yields the
     * same bitmap; a null from Clear Photo sets photoCleared and restores the default avatar.
     */
    protected void gotPhoto(Bitmap newPhoto) {
        super.gotPhoto(newPhoto);
        photo = MyApplication.cachedPhoto;
        photoCleared = photo == null;
        // If the view has not been looked up yet, only photo and photoCleared are updated.
        if(imgPhoto == null)
            return;
        if(photo != null)
            imgPhoto.setImageBitmap(photo);
        else
            imgPhoto.setImageResource(R.drawable.giraffe_kidsavatar);
    }

    void fetchDataAndState() {
        if(child == null) {
            // just fill ui with basics
            doSetup();
            return;
        }
        showProgressDialog();
        child.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // On a failed fetch the cached child is kept and the form is still filled from it.
                if(e == null && object != null)
                    child = object;
                else
                    Utils.handleParseError(AddEditChildActivity.this, e);
                doSetup();
                hideProgressDialog();
            }
        });
    }

    void doSetup() {
        // A locally picked photo is shown first, so a rotation or refetch does not replace it with
        // the stored picture.
        if(photo != null) {
            imgPhoto.setImageBitmap(photo);
        }
        if(child == null)
            return;
        if(photo == null) {
            imgPhoto.setParseFile(child.getParseFile("picture"));
        }
        inputFirstName.setText(Utils.fullName(child));
        inputSpecialInstructions.setText(Utils.specialInstructions(child));
        DOB = child.getDate("dob");
        if(DOB != null)
            inputDOB.setText(Utils.gradeStringFromDate(DOB));
        // Phone is cleared here and filled only after privateData has been fetched. If that fetch
        // fails or returns nothing, the field stays empty; after a failed fetch a save keeps the
        // stored phone.
        inputPhone.setText("");

        // fetchIfNeededInBackground contacts the server only when privateData's fields are not
        // already loaded; its own progress-dialog show is balanced by the hide in the callback.
        if(child.getParseObject("privateData") != null) {
            showProgressDialog();
            child.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    hideProgressDialog();
                    if(e != null || object == null)
                        return;
                    inputPhone.setText(object.getString("phone") != null ? object.getString("phone") : "");
                }
            });
        }
    }
    void doSave() {
        // If parts is empty the save is refused; otherwise parts[0] becomes firstName and
        // parts[1], when present, lastName, and a one-part name removes any stored lastName.
        String[] parts = Utils.parseFirstLastName(inputFirstName.getText().toString());
        if(parts.length == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid Name")
                    .setMessage("Please provide a valid name.")
                    .setPositiveButton("Ok", null)
                    .show();
            return;
        }

        if (child == null)
            child = ParseObject.create("Child");
        child.put("firstName", parts[0]);
        if(parts.length > 1)
            child.put("lastName", parts[1]);
        else
            child.remove("lastName");
        if(photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 80, and given a random UUID file name so each upload
            // is named separately.
            photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            ParseFile file = new ParseFile(UUID.randomUUID().toString() + ".jpg", stream.toByteArray());
            child.put("picture", file);
        }
        else if(photoCleared) {
            child.remove("picture");
        }
        // A non-empty phone creates and links a PrivateData object if none exists; it goes out
        // with the child's saveInBackground below.
        if(inputPhone.getUnformattedInput().length() != 0) {
            ParseObject privateData = child.getParseObject("privateData");
            if(privateData == null) {
                privateData = ParseObject.create("PrivateData");
                child.put("privateData", privateData);
            }
            privateData.put("phone",inputPhone.getUnformattedInput());
        }
        else {
            // isDataAvailable keeps remove from being applied to a privateData pointer whose
            // fields were never loaded.
            if(child.getParseObject("privateData") != null && child.getParseObject("privateData").isDataAvailable()) {
                child.getParseObject("privateData").remove("phone");
            }
        }

        if(DOB != null)
            child.put("dob",DOB);
        if(inputSpecialInstructions.getText().length() != 0) {
            // Instructions are stored as a one-element list holding the whole text; an empty field
            // removes the key.
            child.put("instructions",new ArrayList<String>() {{ add(inputSpecialInstructions.getText().toString()); }});
        }
        else {
            child.remove("instructions");
        }
        showProgressDialog();
        child.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                hideProgressDialog();
                // When handleParseError returns true the screen stays open with the entered data;
                // otherwise it closes.
                if(Utils.handleParseError(AddEditChildActivity.this, e)) {
                    return;
                }
                finish();
            }
        });
    }
}
