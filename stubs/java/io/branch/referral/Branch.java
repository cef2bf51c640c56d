// Stand-in for Branch (link-attribution service): Branch. initSession hands the listener the objectClass/objectId
// query parameters of the opening intent's link (a Branch link's data) as a BranchUniversalObject, or none without
// them; the app's own path links (pogo://open/<objectClass>/<objectId>) are the app's to read, as with Branch.
// Identity, actions and logout are only recorded.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

public class Branch {
    private static Branch instance;

    String identity;
    final List<String> completedActions = new ArrayList<>();

    public interface BranchUniversalReferralInitListener {
        void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** Calls back on the main looper. */
    public boolean initSession(final BranchUniversalReferralInitListener callback, Uri data, Activity activity) {
        String objectClass = null;
        String objectId = null;
        if (data != null && data.isHierarchical()) {
            objectClass = data.getQueryParameter("objectClass");
            objectId = data.getQueryParameter("objectId");
        }
        final BranchUniversalObject universalObject;
        final LinkProperties linkProperties;
        if (objectClass != null && objectId != null) {
            universalObject = new BranchUniversalObject()
                    .addContentMetadata("objectClass", objectClass)
                    .addContentMetadata("objectId", objectId);
            linkProperties = new LinkProperties();
        } else {
            universalObject = null;
            linkProperties = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(universalObject, linkProperties, null);
            }
        });
        return true;
    }

    public void setIdentity(String userIdentity) {
        identity = userIdentity;
        Log.d("Branch", "identity " + userIdentity);
    }

    public void userCompletedAction(String action) {
        completedActions.add(action);
        Log.d("Branch", "action " + action);
    }

    public void logout() {
        identity = null;
        Log.d("Branch", "logout");
    }
}
