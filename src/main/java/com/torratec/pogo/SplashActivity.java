/*
 * Runs the launch screen and holds back navigation until three things have happened: the Branch
 * session has initialised (gotBranch), the splash animation has finished (animComplete) and the
 * remote ParseConfig has been fetched (gotConfig). Each of those callbacks sets its own flag and
 * then calls doStart, so whichever finishes last is the one that moves on. doStart first compares
 * the installed version with the configured minimum and shows an update dialog if it is older.
 * Otherwise it opens MainActivity for a valid Parse user, forwarding the launch intent's extras
 * and deep link, or logs the user out.
 */
package com.torratec.pogo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.torratec.pogo.Utils.Utils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Each flag is set by one asynchronous source, and doStart does nothing until all three are
     * true.
     */
    boolean gotBranch;
    boolean animComplete;
    boolean gotConfig;
    JSONObject branchParams;
    /**
     * Guards against a second update dialog, since doStart can be reached again after the first
     * dialog is already showing.
     */
    boolean updateDialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final SplashActivity self = this;
        super.onCreate(savedInstanceState);
        // When an existing task is brought to the front and a cached config exists, the layout and
        // config fetch are skipped and two flags are set at once. Only the Branch callback from
        // onStart is then still awaited.
        if (((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) && ParseConfig.getCurrentConfig() != null) {
            gotConfig = true;
            animComplete = true;
            doStart();
            return;
        }
        setContentView(R.layout.activity_splash);

        // The callback sets gotConfig even when the fetch fails, so startup continues on whatever
        // config is cached. doStart then goes on only if getCurrentConfig() is non-null.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                gotConfig = true;
                // An invalid session token logs the user out instead of calling doStart, so this
                // path never reaches MainActivity from here.
                if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    Utils.doLogout(self);
                } else {
                    doStart();
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.startSession(this);
        Branch branch = Branch.getInstance();

        // The listener sets gotBranch whether or not there was an error, so a Branch failure is
        // only logged and never blocks startup. A returned universal object hands its objectClass
        // and objectId custom metadata to MyApplication before doStart runs.
        branch.initSession(new Branch.BranchUniversalReferralInitListener() {
            @Override
            public void onInitFinished(BranchUniversalObject universalObject, LinkProperties linkProperties, BranchError error) {
                gotBranch = true;
                if (error == null) {
                    if (universalObject != null) {
                        MyApplication.setDeeplinkParams(
                                (String) universalObject.getContentMetadata().getCustomMetadata().get("objectClass"),
                                (String) universalObject.getContentMetadata().getCustomMetadata().get("objectId"));

                    }
                } else {
                    Log.i("MyApp", error.getMessage());
                }
                doStart();
            }}, this.getIntent().getData(), this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    @Override
    protected void onResume() {
        Utils.trackPageView(this, "LaunchScreen");
        super.onResume();
    }

    /**
     * The stored intent has to be replaced because onStart passes getIntent().getData() to Branch,
     * and doStart forwards getIntent()'s extras and data to MainActivity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // To handle deep links at runtime, call the following method
        // from your Activity's onNewIntent() method.
        this.setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // If the layout has no animSplash view, as on the brought-to-front path where no
            // content view was set, the animation counts as finished straight away.
            if (findViewById(R.id.animSplash) == null) {
                animComplete = true;
                doStart();
                return;
            }
            AnimationDrawable frame = (AnimationDrawable) ((ImageView) findViewById(R.id.animSplash)).getDrawable();

            // The frame durations are summed so the timer fires when one pass of the animation
            // ends. For example, three frames of 100 ms give a 300 ms delay.
            int duration = 0;
            for(int i=0; i<frame.getNumberOfFrames(); i++){
                duration += frame.getDuration(i);
            }
            // The timer is scheduled before the animation starts. Each time focus is gained
            // another timer is posted, and the doStart guards absorb the extra calls.
            Utils.runOnMainThreadDelayed(this, new Runnable() {
                @Override
                public void run() {
                    animComplete = true;
                    doStart();
                }
            }, duration);

            frame.start();
        }
    }

    /**
     * Compares dot-separated integer versions part by part, and a missing part counts as 0. "1.9"
     * against "1.10" returns true at the second part (9 < 10), while "2.0" against "2" returns
     * false because the versions are equal. A part that is not a number throws
     * NumberFormatException.
     */
    static boolean isOlderVersion(String version, String minimum) {
        String[] parts = version.split("\\."), minimumParts = minimum.split("\\.");
        for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int minimumPart = i < minimumParts.length ? Integer.parseInt(minimumParts[i]) : 0;
            if (part != minimumPart) return part < minimumPart;
        }
        return false;
    }

    void doStart() {

        // Returns until all three flags are set, and also once finish() has been called, so
        // repeated calls after navigation do nothing.
        if (isFinishing() || !gotBranch || !animComplete || !gotConfig) return;

        if (gotConfig) {
            if (ParseConfig.getCurrentConfig() != null) {
                // versionName is compared with the minimum part by part, so "1.10" is newer than
                // "1.9". Each part must be a whole number.
                double maxVersion = ParseConfig.getCurrentConfig().getDouble("AndroidMinVersion");
                // The minimum comes from a double, so String.valueOf turns a config value of 2.0
                // into "2.0". An installed "1.9.3" then counts as older at the first part (1 < 2).
                if (isOlderVersion(MyApplication.packageInfo.versionName, String.valueOf(maxVersion))) {
                    if (updateDialogShown) return;
                    updateDialogShown = true;
                    // Tapping the button dismisses the dialog as well, and onDismiss calls
                    // finish(), so every way out of the dialog closes the splash screen.
                    new AlertDialog.Builder(SplashActivity.this)
                            .setTitle("New Version Available")
                            .setMessage("There is a new version of Pogo available. Please update your app to get all the great new features and enhancements.")
                            .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName();
                                    try {
                                        // Tries the store app's market: scheme first and falls
                                        // back to the web store page when no activity can handle
                                        // it.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                    return;
                }
                if (Utils.validParseUser()) {
                    MyApplication application = (MyApplication) getApplication();
                    Tracker tracker = MyApplication.getDefaultTracker(SplashActivity.this);
                    // Both the analytics tracker and Branch are keyed to the Parse user's objectId
                    // before the main screen opens.
                    tracker.set("&uid", ParseUser.getCurrentUser().getObjectId());


                    Branch branch = Branch.getInstance();
                    branch.setIdentity(ParseUser.getCurrentUser().getObjectId());

                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    if (getIntent().getData() != null) {
                        Log.d("s", "f");
                    }
                    if (getIntent().getExtras() != null) {
                        // Copies every extra from the launching intent, so data carried in a
                        // notification or link reaches MainActivity unchanged.
                        mainIntent.putExtras(getIntent());
                    }
                    // For VIEW launches the URI itself is also passed, under the "deepLink" extra.
                    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                        mainIntent.putExtra("deepLink", getIntent().getData());
                    }
                    SplashActivity.this.startActivity(mainIntent);
                } else {
                    Utils.doLogout(this);
                }


                // Reached after either the main-screen start or the logout, so the splash screen
                // leaves the back stack in both cases.
                finish();
            }

        }
    }
}
