/*
 * Base activity that the app's screens extend for shared photo capture, a progress indicator and
 * broadcast handling. Photos flow from promptGetPhoto or promptGetPhotoWithClear to getPhoto,
 * which starts the camera (writing to a FileProvider temp file) or the gallery picker after a
 * storage permission check. onActivityResult decodes the result with UserPicture and hands it to
 * gotPhoto, which puts it in MyApplication.cachedPhoto and broadcasts "got_photo". Receivers added
 * with addReceiver are registered in onResume and unregistered in onPause. The progress dialog is
 * reference-counted, ride result codes queue a NotificationDialog shown in onResumeFragments, and
 * a static map links permission request codes to their handlers.
 */
package com.torratec.pogo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.torratec.pogo.Utils.OnCompletionHandler;
import com.torratec.pogo.Utils.UserPicture;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.NotificationDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * file: URI of the temp file the camera writes into; saved in the instance state because the
     * activity may be recreated while the camera is in front.
     */
    String mCurrentPhotoPath;
    /**
     * URI string of the most recent photo received from the camera or library, read back by
     * getLastPhoto.
     */
    String mLastPhotoPath;

    ProgressDialog dialog;

    /**
     * Pending dialog from onActivityResult, shown once fragments resume, because showing a
     * DialogFragment after state has been saved can throw.
     */
    DialogFragment resultDialog;

    class Receiver {
        public BroadcastReceiver broadcastReceiver;
        public IntentFilter intentFilter;
    }

    /**
     * Every entry is registered on each resume and unregistered on each pause, so receivers added
     * after onResume start listening only at the next resume.
     */
    List<Receiver> broadcastReceiverList = new ArrayList<>();

    /**
     * Called once when the progress count falls back to zero, then cleared.
     */
    OnCompletionHandler progressCompletionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photoPath");
            mLastPhotoPath = savedInstanceState.getString("lastPhotoPath");
        }
    }

    protected void addReceiver(IntentFilter filter, BroadcastReceiver receiver) {
        Receiver rcvr = new Receiver();
        rcvr.broadcastReceiver = receiver;
        rcvr.intentFilter = filter;
        broadcastReceiverList.add(rcvr);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mCurrentPhotoPath != null)
            outState.putString("photoPath", mCurrentPhotoPath);
        if(mLastPhotoPath != null)
            outState.putString("lastPhotoPath", mLastPhotoPath);
    }

    @Override
    protected void onPause() {
        // Dismissed unconditionally so no dialog stays attached to a paused activity, and the
        // count restarts at zero.
        hideProgressDialogForced();
        super.onPause();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        for (Receiver broadcastReceiver : broadcastReceiverList) {
            broadcastManager.unregisterReceiver(broadcastReceiver.broadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        for (Receiver broadcastReceiver : broadcastReceiverList) {
            broadcastManager.registerReceiver(broadcastReceiver.broadcastReceiver, broadcastReceiver.intentFilter);
        }
    }

    public Bitmap getLastPhoto() {
        // Returns null for a null or empty path and when decoding throws IOException.
        if(TextUtils.isEmpty(mLastPhotoPath)) return null;

        try {
            UserPicture picture = new UserPicture(Uri.parse(mLastPhotoPath), getContentResolver());
            return picture.getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void promptGetPhotoWithClear() {
        AlertDialog.Builder m = new AlertDialog.Builder(this);
        // Indexes map to 0 clear (gotPhoto with null), 1 camera, 2 library; 3, Cancel, does
        // nothing.
        m.setItems(new String[]{ "Clear Photo","Camera","Photo Library","Cancel" }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(i == 0)
                    gotPhoto(null);
                if(i == 1 || i == 2)
                    getPhoto(i == 1 ? true : false);
            }
        });
        m.show();
    }
    public void promptGetPhoto() {
        AlertDialog.Builder m = new AlertDialog.Builder(this);
        // Same menu without Clear Photo, so 0 is camera, 1 is library and 2 cancels.
        m.setItems(new String[]{ "Camera","Photo Library","Cancel" }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(i == 0 || i == 1)
                    getPhoto(i == 0 ? true : false);
            }
        });
        m.show();
    }


    public void getPhoto(boolean camera) {
        if(camera) {
            // If no camera app resolves the intent, or the temp file cannot be created, nothing is
            // started and the user gets no message.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.torratec.pogo.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, Constants.ActivityCodes.REQUEST_IMAGE_CAPTURE);
                }
            }
        }
        else {
            // The gallery picker opens only after READ_EXTERNAL_STORAGE is granted; on refusal a
            // dialog offers the system settings screen.
            Utils.checkRequestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, "Read External Storage", "Pogo needs permission to read external storage to access photos.", new Utils.Completion() {
                @Override
                public void onSuccess() {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, Constants.ActivityCodes.SELECT_PICTURE);
                }
                @Override
                public void onFailure() {
                    new android.app.AlertDialog.Builder(BaseActivity.this)
                            .setTitle("Can't access photos")
                            .setMessage("You must allow Pogo to access your photos to use this feature. You can change permissions in your phones settings.")
                            .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            });
        }
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names take the form JPEG_yyyyMMdd_HHmmss_ plus the digits createTempFile inserts, then
        // .jpg, in the app's own Pictures directory.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file: path so the camera result can be read back
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Shown at most once, then dropped.
        if (resultDialog != null) {
            resultDialog.show(getSupportFragmentManager(), "result");
        }
        resultDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, including a cancelled camera, are ignored and leave mCurrentPhotoPath
        // set.
        if(resultCode != RESULT_OK)
            return;

        if (requestCode == Constants.ActivityCodes.REQUEST_IMAGE_CAPTURE) {
            try {
                // The capture path moves into mLastPhotoPath and the current path is cleared, so a
                // later capture starts fresh.
                String path = mCurrentPhotoPath;
                mLastPhotoPath = mCurrentPhotoPath;
                mCurrentPhotoPath = null;
                UserPicture picture = new UserPicture(Uri.parse(path), getContentResolver());
                gotPhoto(picture.getBitmap());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == Constants.ActivityCodes.SELECT_PICTURE) {
            // For a library pick the image URI comes from the result intent itself.
            Uri path = data.getData();
            try {
                mLastPhotoPath = path.toString();
                UserPicture picture = new UserPicture(path, getContentResolver());
                gotPhoto(picture.getBitmap());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == Constants.ActivityCodes.RIDE_REQUEST) {
            // Ride result codes only queue a notification layout; onResumeFragments shows it.
            resultDialog = new NotificationDialog();
            ((NotificationDialog) resultDialog).setLayoutId(R.layout.dialog_notify_ride_request_sent);
        }
        else if(requestCode == Constants.ActivityCodes.RIDE_OFFER) {
            resultDialog = new NotificationDialog();
            ((NotificationDialog) resultDialog).setLayoutId(R.layout.dialog_notify_ride_offer_sent);
        }
        else if(requestCode == Constants.ActivityCodes.RIDE_SCHEDULE) {
            resultDialog = new NotificationDialog();
            ((NotificationDialog) resultDialog).setLayoutId(R.layout.dialog_notify_ride_carpool_sent);
        }
    }

    /**
     * Counts overlapping show calls: two loads give show (1, dialog appears), show (2), hide (1,
     * still visible), hide (0, dismissed); extra hides clamp the count at 0.
     */
    int dlgCnt = 0;
    public void showProgressDialog() {
        // A finishing or destroyed activity does not count the call, so its matching hide just
        // clamps at zero.
        if(isFinishing() || isDestroyed()) {
            return;
        }
        dlgCnt++;
        if(dlgCnt == 1) {
            if(dialog == null) {
                dialog = new ProgressDialog(this);
            }
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }
    }
    public void showProgressDialog(OnCompletionHandler handler) {
        if(isFinishing() || isDestroyed()) {
            return;
        }
        // Replaces any earlier handler, so only the most recently passed one runs.
        this.progressCompletionHandler = handler;
        showProgressDialog();
    }
    public void hideProgressDialog() {
        dlgCnt--;
        if(dlgCnt <= 0) {
            dlgCnt = 0;
            // The handler runs before the dialog is dismissed.
            if(progressCompletionHandler != null) {
                progressCompletionHandler.onComplete();
            }
            progressCompletionHandler = null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
    /**
     * Drops the dialog so the next show builds a new one; does nothing if none was ever created.
     */
    public void hideProgressDialogForced() {
        if(dialog != null) {
            dlgCnt = 0;
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }


    protected void gotPhoto(Bitmap newPhoto) {
        // The bitmap goes in a static shared slot, which subclasses read back in their gotPhoto
        // overrides.
        MyApplication.cachedPhoto = newPhoto;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("got_photo"));
    }


    /**
     * Static, so request codes and handlers are shared by every activity in the process.
     */
    static HashMap<Integer,Utils.PermissionRequestHandler> permissionHandlers = new HashMap<>();
    public static int addPermissionCompletionHandler(Utils.PermissionRequestHandler handler) {
        int i = 0;
        // Picks the lowest unused non-negative code, for example keys {0, 1, 3} give 2.
        for(;permissionHandlers.keySet().contains(i);i++) { }
        permissionHandlers.put(i,handler);
        return i;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], int[] grantResults) {
        // An empty result returns before the lookup, leaving the handler registered under its
        // code.
        if(grantResults == null || grantResults.length == 0) {
            return;
        }
        final Utils.PermissionRequestHandler handler = permissionHandlers.get(requestCode);
        // Removed before use so the code becomes free for the next request.
        permissionHandlers.remove(requestCode);
        if(handler == null || handler.completion == null) {
            return;
        }
        // Only the first permission's result decides the outcome.
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            handler.completion.onSuccess();
        }
        else if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED ) {
            // When Android advises a rationale, the handler's explanation is shown and Got It
            // re-requests under a fresh code; otherwise the request fails at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle(handler.explanationTitle)
                        .setMessage(handler.explanation)
                        .setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BaseActivity.this,
                                        new String[]{ handler.permission },
                                        addPermissionCompletionHandler(handler));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.completion.onFailure();
                            }
                        })
                        .show();
            }
            else {
                handler.completion.onFailure();
            }
        }
        else {
            handler.completion.onFailure();
        }
    }
}
