/*
 * Shows a fullscreen form that creates a new "Child" Parse object or edits an existing one. When a
 * child is set, onCreateView fetches it in the background and doSetup fills the fields; otherwise
 * doSetup only restores a photo. A photo picked elsewhere arrives as a local "got_photo" broadcast
 * and is read from the shared static MyApplication.cachedPhoto, which also carries the photo
 * across recreation through saved state. doSave checks the name, copies the inputs into the child
 * and its linked PrivateData object, saves, and dismisses on success. Cancelling or a failed fetch
 * nulls child, so getChild returns null afterwards.
 */
package com.torratec.pogo.views.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FormattedTextInput;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Controls.PhoneFormatTextWatcher;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class AddEditChildDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener {
    NavigationBar navBar;
    EditText inputFirstName;
    TextView inputDOB;
    FormattedTextInput inputPhone;
    ParseCircleImageView imgPhoto;
    Bitmap photo;
    /**
     * Set only by the Clear Photo choice, so that doSave can remove a stored picture when photo is
     * null.
     */
    boolean photoCleared = false;
    /**
     * Holds the date from the grade picker or the loaded "dob" value; doSave writes it only when
     * it is non-null, so an unset grade never clears a stored one.
     */
    Date DOB;
    /**
     * Null means adding; the caller sets it before showing to edit. After recreation only the
     * objectId survives, and fetchDataAndState reloads the rest.
     */
    ParseObject child;
    EditText inputPassphrase;
    EditText inputSpecialInstructions;

    public ParseObject getChild() {
        return child;
    }

    public void setChild(ParseObject child) {
        this.child = child;
    }

    /**
     * True from tapping the photo until a photo arrives or Cancel is chosen; it is kept in saved
     * state so that doSetup takes the photo from the shared cache after recreation.
     */
    boolean gettingPhoto = false;

    /**
     * Runs for "got_photo" broadcasts and is also called directly with nulls by Clear Photo; in
     * both cases it reads cachedPhoto, so a cleared cache shows the default avatar.
     */
    BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gettingPhoto = false;
            photo = MyApplication.cachedPhoto;

            // The broadcast can arrive before onCreateView has bound the view; the photo is still
            // kept in the field for doSetup to show.
            if (imgPhoto == null) {
                return;
            }

            if (photo != null) {
                imgPhoto.setImageBitmap(photo);
            } else {
                imgPhoto.setImageResource(R.drawable.giraffe_kidsavatar);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
        if (savedInstanceState != null) {
            gettingPhoto = savedInstanceState.getBoolean("gettingPhoto", false);

            // This flag is written only when a photo existed, so it means cachedPhoto holds that
            // photo.
            if (savedInstanceState.getBoolean("photoEdit")) {
                photo = MyApplication.cachedPhoto;
            }

            String childId = savedInstanceState.getString("childId");
            if (!TextUtils.isEmpty(childId)) {
                // Only a stub with the id is rebuilt here; its data is loaded later by
                // fetchDataAndState.
                child = ParseObject.create("Child");
                child.setObjectId(childId);
            }
        }
    }

    @Override
    public void onResume() {
        Utils.trackPageView(getContext(), child == null ? "Add Child" : "Edit Child Profile");
        // The receiver is registered only between onResume and onPause, so a "got_photo" broadcast
        // sent while paused is not delivered here.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(photoReceiver,
                new IntentFilter("got_photo"));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(photoReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("gettingPhoto", gettingPhoto);

        if (photo != null) {
            // The bitmap is not put in the Bundle; it is handed over through the static cache, and
            // the flag tells onCreate to read it back.
            MyApplication.cachedPhoto = photo;
            outState.putBoolean("photoEdit", true);
        }

        if (child != null) {
            // An unsaved new child has no objectId yet; onCreate then skips it because
            // TextUtils.isEmpty is true.
            outState.putString("childId", child.getObjectId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_child, container, false);

        navBar = (NavigationBar) view.findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nulling child before dismissing lets a caller that reads getChild tell that
                // nothing was saved.
                child = null;
                AddEditChildDialog.this.dismiss();
            }
        });
        navBar.btnRight.setText("Save");
        navBar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        navBar.lblTitle.setText("Add Child");

        inputFirstName = (EditText) view.findViewById(R.id.inputFirstName);
        inputSpecialInstructions = (EditText) view.findViewById(R.id.inputSpecialInstructions);
        inputPassphrase = (EditText) view.findViewById(R.id.inputPassphrase);
        inputDOB = (TextView) view.findViewById(R.id.inputDOB);
        inputPhone = (FormattedTextInput) view.findViewById(R.id.inputPhone);
        inputPhone.setFormatTextWatcher(new PhoneFormatTextWatcher(inputPhone,true));

        ((TextView)view.findViewById(R.id.lblMoreInfo)).setMovementMethod(LinkMovementMethod.getInstance());

        // Html.fromHtml with a mode flag exists from API 24 (N); older versions use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)view.findViewById(R.id.lblMoreInfo)).setText(Html.fromHtml("*For more detailed privacy and usage information please see <a href=\"https://www.ridealong.example/faq-mobile/\">Ridealong's FAQ here.</a>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView)view.findViewById(R.id.lblMoreInfo)).setText(Html.fromHtml("*For more detailed privacy and usage information please see <a href=\"https://www.ridealong.example/faq-mobile/\">Ridealong's FAQ here.</a>"));
        }

        inputDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers grades from Utils.grades; the chosen grade becomes a date
                // through Utils.dateForGrade, while the label shows the grade name.
                PickerDialog picker = new PickerDialog();
                picker.setNames(Utils.grades);
                picker.setListener(new DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment fragment) {
                        PickerDialog p = (PickerDialog) fragment;

                        DOB = Utils.dateForGrade(p.getValue());
                        inputDOB.setText(p.getSelectedName());
                    }
                });
                // The cast requires the dialog to be hosted by a FragmentActivity.
                picker.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "");
            }
        });


        imgPhoto = (ParseCircleImageView) view.findViewById(R.id.imgPhoto);
        imgPhoto.setDefaultResourceId(R.drawable.giraffe_kidsavatar);
        imgPhoto.setImageResource(R.drawable.giraffe_kidsavatar);

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is set before the prompt, so onSaveInstanceState records a pick in progress
                // if the activity is recreated while the camera or gallery is open.
                gettingPhoto = true;
                promptGetPhotoWithClear();
            }
        });

        // This runs after every view is bound, because doSetup writes to them.
        fetchDataAndState();

        return view;
    }

    /**
     * A new child goes straight to doSetup. An existing one is fetched behind a progress dialog,
     * and an error or null result dismisses the dialog with child cleared.
     */
    void fetchDataAndState() {
        if (child == null) {
            doSetup();
            return;
        }

        Utils.showProgressDialog(getContext());
        child.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (Utils.handleParseError(getContext(), e) || parseObject == null) {
                            Utils.hideProgressDialog(getContext());
                            child = null;
                            AddEditChildDialog.this.dismiss();
                            return;
                        }
                        child = parseObject;
                        doSetup();
                        Utils.hideProgressDialog(getContext());
                    }
                }
        );
    }

    /**
     * Fills the form once the views exist, either directly from fetchDataAndState or after the
     * child fetch completes.
     */
    void doSetup() {
        // A photo being picked when the dialog was recreated lives in the application cache
        Bitmap restoredPhoto = gettingPhoto ? MyApplication.cachedPhoto : photo;

        // A restored or newly picked photo overrides the child's stored picture, and the stored
        // ParseFile is loaded only when there is no such photo.
        if (restoredPhoto != null) {
            photo = restoredPhoto;
            imgPhoto.setImageBitmap(photo);
        }

        // For a new child only the photo is restored, and the other fields keep their layout
        // defaults.
        if (child == null) {
            return;
        }

        if (restoredPhoto == null) {
            imgPhoto.setParseFile(child.getParseFile("picture"));
        }

        // The full name goes into the single name field, and doSave splits it back into first and
        // last name.
        inputFirstName.setText(Utils.fullName(child));
        inputSpecialInstructions.setText(Utils.specialInstructions(child));

        DOB = child.getDate("dob");
        if (DOB != null) {
            inputDOB.setText(Utils.gradeStringFromDate(DOB));
        }

        // The phone number lives in a separate "privateData" object, which is fetched only if not
        // yet loaded. The field stays empty if the fetch fails or no phone is stored; after a failed
        // fetch a save keeps the stored phone.
        inputPhone.setText("");
        if(child.getParseObject("privateData") != null){
            showProgressDialog();
            child.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {

                    hideProgressDialog();

                    if(!(e == null && object != null)){
                        return;
                    }

                    inputPhone.setText(object.getString("phone") != null ? object.getString("phone") : "");
                }
            });
        }
    }

    void doSave() {
        // An empty array blocks the save with an alert. Otherwise element 0 becomes firstName and
        // element 1, if present, becomes lastName.
        String[] names = Utils.parseFirstLastName(inputFirstName.getText().toString());
        if (names.length == 0) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Invalid Name")
                    .setMessage("Please provide a valid name.")
                    .setPositiveButton("Ok", null)
                    .show();
            return;
        }

        if (child == null) {
            // The Child object is created only when saving, so a new child stays null until Save
            // is tapped.
            child = ParseObject.create("Child");
        }

        child.put("firstName", names[0]);
        if(names.length > 1){
            child.put("lastName", names[1]);
        }


        // Each save with a photo uploads a new JPEG at quality 80 under a random UUID file name.
        // Clearing the photo removes the stored picture.
        if (photo != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            child.put("picture", new ParseFile(UUID.randomUUID().toString() + ".jpg", baos.toByteArray()));
        } else if (photoCleared) {
            child.remove("picture");
        }

        // Only the unformatted digits are stored. A PrivateData object is created and linked only
        // when a phone number is entered; clearing the field removes a loaded phone but keeps the
        // object.
        if (!(inputPhone.getUnformattedInput().length() == 0)) {
            ParseObject privateData = child.getParseObject("privateData");

            if(privateData == null) {
                privateData = ParseObject.create("PrivateData");
                child.put("privateData", privateData);
            }

            privateData.put("phone", inputPhone.getUnformattedInput());
        } else {
            if(child.getParseObject("privateData") != null && child.getParseObject("privateData").isDataAvailable()){
                child.getParseObject("privateData").remove("phone");
            }
        }

        // No branch removes "dob", so a stored date stays unless a new grade is picked.
        if (DOB != null) {
            child.put("dob", DOB);
        }

        if (inputSpecialInstructions.getText().length() != 0) {
            // The instructions are stored as a one-element list, and empty text removes the field.
            child.put("instructions", new ArrayList<String>() {{
                add(inputSpecialInstructions.getText().toString());
            }});
        } else {
            child.remove("instructions");
        }

        ((BaseActivity) getContext()).showProgressDialog();
        // On success the dialog dismisses. When handleParseError reports an error, the dialog
        // stays open with the entered values.
        child.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                ((BaseActivity) getContext()).hideProgressDialog();
                if (!Utils.handleParseError(getContext(), e)) {
                    AddEditChildDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * The choices map to indices 0 to 3. Clear resets the cache and calls the receiver, which
     * clears photo and gettingPhoto and shows the default avatar. Camera (1) and Library (2) pass
     * which == 1 as the camera flag to BaseActivity.getPhoto, and gettingPhoto stays true until
     * the receiver runs.
     */
    void promptGetPhotoWithClear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String[] items = {"Clear Photo", "Camera", "Photo Library", "Cancel"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // photoCleared is never reset, but doSave checks photo first, so a later pick
                    // is still uploaded.
                    photoCleared = true;
                    MyApplication.cachedPhoto = null;
                    photoReceiver.onReceive(null, null);
                }

                if (which == 1 || which == 2) {
                    ((BaseActivity) getContext()).getPhoto(which == 1);
                }

                if (which == 3) {
                    gettingPhoto = false;
                }
            }
        });

        builder.show();
    }

    @Override
    public void onItemClicked(int index, ClickableViewHolder holder) {

    }
}
