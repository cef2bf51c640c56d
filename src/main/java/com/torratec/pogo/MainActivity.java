/*
 * Hosts the main tabbed screen. Five tab buttons and the navigation bar drive navigateTo, which
 * swaps one of five retained fragments into the content frame by hiding the others. It also sets
 * the bar's title and right button for that tab. On start it handles a pending push or deep link,
 * resumes location tracking for matching rides, and then reopens the saved or default tab. The
 * current navigation tag is the shared state: it is saved across recreation and read by refresh
 * and by the Discover filter listener. Badge queries run on resume and whenever the user leaves
 * the notifications or inbox tab.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.Services.CalendarSyncService;
import com.torratec.pogo.Services.LocationService;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.DiscoverFragment;
import com.torratec.pogo.views.InboxFragment;
import com.torratec.pogo.views.MeFragment;
import com.torratec.pogo.views.NotificationsFragment;
import com.torratec.pogo.views.RidesFragment;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements Utils.Refresher {
    
    /**
     * Fragment-manager tags. The "home" navigation tag maps to tagDiscover, and "schedule" maps to
     * tagRides; the other navigation tags equal their fragment tag.
     */
    static final String tagDiscover = "discover";
    static final String tagMe = "me";
    static final String tagRides = "rides";
    static final String tagInbox = "inbox";
    static final String tagNotifications = "notifications";

    NavigationBar navBar;
    ToggleButton btnHome;
    ToggleButton btnSchedule;
    ToggleButton btnInbox;
    ToggleButton btnNotifications;
    ToggleButton btnMe;
    /**
     * Groups the five tab buttons so that navigateTo can highlight one by its view tag through
     * selectElementByTag.
     */
    SelectionGroup tabsGroup = new SelectionGroup(false,false);
    
    /**
     * Navigation tag of the shown tab, such as "home" or "rides", not a fragment tag. It is
     * compared before being replaced in navigateTo.
     */
    String currentTag;
    
    private NotificationsFragment notificationsFragment;
    private InboxFragment inboxFragment;
    private DiscoverFragment discoverFragment;
    private RidesFragment ridesFragment;
    private MeFragment meFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored tag is reopened by the ride-query callback in onStart instead of falling back
        // to Home.
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString("currentTag");
        }

        setContentView(R.layout.activity_main_tabs);

        // All tab buttons navigate by their view tag
        View.OnClickListener actionClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItemClickAction(v);
            }
        };
        
        navBar = (NavigationBar)findViewById(R.id.navBar);
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnLeft.setVisibility(View.INVISIBLE);

        btnHome = (ToggleButton)findViewById(R.id.btnHome);
        tabsGroup.add(btnHome);
        btnHome.adjustAlpha = false;
        // Home is highlighted before any navigation runs, because the first navigateTo waits for
        // the ride query in onStart.
        btnHome.setSelected(true);
        btnHome.setOnClickListener(actionClick);

        btnSchedule = (ToggleButton)findViewById(R.id.btnSchedule);
        tabsGroup.add(btnSchedule);
        btnSchedule.adjustAlpha = false;
        btnSchedule.setOnClickListener(actionClick);

        btnInbox = (ToggleButton)findViewById(R.id.btnInbox);
        tabsGroup.add(btnInbox);
        btnInbox.adjustAlpha = false;
        btnInbox.setOnClickListener(actionClick);

        btnNotifications = (ToggleButton)findViewById(R.id.btnNotifications);
        tabsGroup.add(btnNotifications);
        btnNotifications.adjustAlpha = false;
        btnNotifications.setOnClickListener(actionClick);

        btnMe = (ToggleButton)findViewById(R.id.btnMe);
        tabsGroup.add(btnMe);
        btnMe.adjustAlpha = false;
        btnMe.setOnClickListener(actionClick);

        // After recreation the fragment manager already holds these fragments under their tags, so
        // the existing instances are reused rather than duplicated.
        discoverFragment = checkCreateFragment(DiscoverFragment.class, tagDiscover);
        // Rebuilds the right button only while Home is the current tab, so toggling the filter
        // elsewhere leaves that tab's button alone.
        discoverFragment.setFilterToggleListener(new DiscoverFragment.IFilterToggleListener(){
			@Override
			public void onToggle(boolean isOpen) {
				if ("home".equals(currentTag)) setupFilter();
			}});
        ridesFragment = checkCreateFragment(RidesFragment.class, tagRides);
        inboxFragment = checkCreateFragment(InboxFragment.class, tagInbox);
        notificationsFragment = checkCreateFragment(NotificationsFragment.class, tagNotifications);
        meFragment = checkCreateFragment(MeFragment.class, tagMe);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        if (ParseUser.getCurrentUser().get("location") != null && ParseUser.getCurrentUser().get("neighborhood") == null) {
            Utils.neighborhoodOrLocalityFromParseGeoPoint(ParseUser.getCurrentUser().getParseGeoPoint("location"), new Utils.CompletionHandler<String>(){
            @Override
            public void onComplete(String neighborhoodOrLocality, Object error) {
                if (error == null && neighborhoodOrLocality != null) {
                    ParseUser.getCurrentUser().put("neighborhood", neighborhoodOrLocality);
                    ParseUser.getCurrentUser().saveInBackground();
                }
            }
        });
        }

        UpdateBadges();
        Utils.promptReview(this, false);
    }
    
    @SuppressWarnings("unchecked")
	<T extends Fragment> T checkCreateFragment(Class<T> fragmentClass,String tag) {
    	Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
    	if (f == null) {
    		try {
				f = fragmentClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    	}
    	return (T)f;
    }

    public void menuItemClickAction(View v) {
        // The clicked view's tag string is the destination; for example, a button tagged "inbox"
        // leads to navigateTo("inbox").
        navigateTo(v.getTag().toString());
    }
    
    public void navigateTo(String tag) {
        if (tag == null) return;
        
        // Badges are re-queried only when actually leaving the notifications or inbox tab, not
        // when re-entering the same tab.
        if (!tag.equals(currentTag)) {
        	if (tagNotifications.equals(currentTag) || tagInbox.equals(currentTag)) UpdateBadges();
        }
        
        tabsGroup.selectElementByTag(tag);

        // "create_ride", "search" and any unmatched tag change nothing on screen, but they still
        // become currentTag below.
        switch (tag) {
            case "feedback":
                // The guard keeps a repeat navigateTo("feedback") from opening a second email, for
                // example when onStart's callback re-navigates to the saved tag.
                if (!tag.equals(currentTag))
                    Utils.sendEmail(this, "Pogo Feedback", 
                            "\n\n\n******* Please write above this line *******\n" +
                                    "This information is included so our team has what they need to help you.\n\n\n" +
                            "Platform: Android\n" +
                            "Version: "+MyApplication.packageInfo.versionName+"("+MyApplication.packageInfo.versionCode+")\n"+
                            "OS Version: " + android.os.Build.VERSION.SDK_INT + "\n"+
                            ParseUser.getCurrentUser().getObjectId() + "\n",
                            new String[]{"support@rideshare.example"});
                break;
            case "create_ride":
                break;
            case "search":
                break;
            case "home":
                Utils.trackPageView(this,"Home");
                navigateToFragment(discoverFragment,tagDiscover);
                navBar.lblTitle.setText("Discover");
                navBar.lblTitle.setVisibility(View.VISIBLE);
                navBar.btnRight.setVisibility(View.VISIBLE);
                // Sets the right button's label or icon and its action to match the Discover
                // filter state.
                setupFilter();
                break;
            case "schedule":
            case "rides":
                Utils.trackPageView(this, "Rides");
                navigateToFragment(ridesFragment,tagRides);
                navBar.lblTitle.setText("Organize");
                navBar.lblTitle.setVisibility(View.VISIBLE);
                navBar.btnRight.setVisibility(View.INVISIBLE);
                break;
            case "inbox":
                Utils.trackPageView(this, "Inbox");
                navigateToFragment(inboxFragment,tagInbox);
                navBar.lblTitle.setText("Inbox");
                navBar.lblTitle.setVisibility(View.VISIBLE);
                navBar.btnRight.setVisibility(View.INVISIBLE);
                break;
            case "notifications":
                Utils.trackPageView(this, "Notifications");
                navigateToFragment(notificationsFragment, tagNotifications);
                navBar.lblTitle.setText("Notifications");
                navBar.lblTitle.setVisibility(View.VISIBLE);
                navBar.btnRight.setVisibility(View.VISIBLE);
                // Only this tab swaps the right button's icon and listener. The other tabs hide
                // it, and Home rebuilds it through setupFilter.
                navBar.btnRight.setIcon(R.drawable.more);
                navBar.btnRight.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertDialogBuilder.setItems(new String[]{"Mark all as read", "Cancel"}, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the first item, "Mark all as read"; "Cancel" only
                                // dismisses the dialog.
                                if (which == 0) {
                                    MyApplication.clearFeedNotifications();
                                }
                            }});
                        alertDialogBuilder.show();
                    }
                });
                break;
            case "me":
                Utils.trackPageView(this, "Me");
                navigateToFragment(meFragment,tagMe);
                navBar.lblTitle.setText("Me");
                navBar.lblTitle.setVisibility(View.VISIBLE);
                navBar.btnRight.setVisibility(View.INVISIBLE);
                break;
        }
        // Updated after the switch so that the checks above compare against the previous tab.
        currentTag = tag;
    }
    
    void navigateToFragment(Fragment fragment,String tag) {
    	
    	// Returns without a transaction when checkCreateFragment produced null or the activity is
    	// finishing or destroyed.
    	if (fragment == null || this.isFinishing() || this.isDestroyed()) return;
    	FragmentTransaction t = getSupportFragmentManager().beginTransaction();
    	if (fragment != discoverFragment) t.hide(discoverFragment); 
    	if (fragment != notificationsFragment) t.hide(notificationsFragment);
    	if (fragment != inboxFragment) t.hide(inboxFragment); 
    	if (fragment != ridesFragment) t.hide(ridesFragment);
    	if (fragment != meFragment) t.hide(meFragment); 
    	// Each fragment is added once under its tag and only shown afterwards. The others stay in
    	// the manager hidden, keeping their views and state.
    	if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
    		t.add(R.id.content_frame, fragment,tag);
    	}
    	t.show(fragment);
    	// State loss is allowed because navigation can come from async callbacks after
    	// onSaveInstanceState. Committed at once, so a second call before the looper runs finds it.
    	t.commitNowAllowingStateLoss();
    }

    void checkFTUE() {
    	// Object left pending by an earlier deep link. It wins over the first-run screen.
    	ParseObject po = MyApplication.getDeeplinkContent();
		if (po != null) {
			Utils.gotoProfile(this, po);
			// Cleared so that the next onStart does not reopen the same profile.
			MyApplication.setDeeplinkParams(null,null);
		} else {
		    // The route-post introduction opens only when Utils.checkAndSet reports that the
		    // "route_posts" flag was not yet set.
		    if (!Utils.checkAndSet(this, "ftue", "route_posts")) {
		        startActivity(new Intent(this, FTUERoutePostActivity.class));
		    }
		}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        checkFTUE();
        
        // Calendar sync starts only while write-calendar permission is granted.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, CalendarSyncService.class));
        }

        // A push opened or a link followed leads to its object, once.
        if (!navigateFromPush(PogoPushBroadcastReceiver.getPushDataFromIntent(getIntent())) && navigateFromDeepLink()) {
            // A push payload is tried first, and the link is read only when no usable push is
            // present. Removing the extra keeps a later onStart from following it again.
            getIntent().removeExtra("deepLink");
        }

        // Covers the ride query; the dialog is hidden at the end of its callback.
        showProgressDialog();
        // Matches rides where the current user is the driver, status is 2 and type is 0, with the
        // driver pointer fetched in the same query.
        ParseQuery<ParseObject> q = ParseQuery.getQuery("Ride");
        q.whereEqualTo("driver", ParseUser.getCurrentUser());
        q.whereEqualTo("status", 2);
        q.whereEqualTo("type", 0);
        q.include("driver");
        q.findInBackground(new FindCallback<ParseObject>(){
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    for (ParseObject po : list) {
                        // Each matching ride id is registered with LocationService, but updates
                        // are started with the first ride only.
                        LocationService.addObjectId(po.getObjectId());
                    }
                    if (!list.isEmpty()) {
                    	Utils.startLocationUpdates(MainActivity.this, list.get(0));
                    }
                }
                
                // Runs whether or not the query failed, so the first tab appears only after the
                // query returns. It reopens the saved tab, or Home when none was saved.
                if (!TextUtils.isEmpty(currentTag)) {
                		navigateTo(currentTag);
                } else {
                	navigateTo("home");
                }
                
                hideProgressDialog();
            }});
        
        // Removed right after reading, so a later onStart does not handle the same push again.
        PogoPushBroadcastReceiver.removePushDataFromIntent(getIntent());        
    }
    
    boolean navigateFromPush(JSONObject payload) {
        // Returns false when there is no payload or when objectClass or objectId is missing.
        // Otherwise it builds an unfetched pointer; for example,
        // {"objectClass":"Ride","objectId":"abc"} leads to the ride details.
        if (payload == null) return false;
        
        String objClass = payload.optString("objectClass", "");
        String objId = payload.optString("objectId", "");
        if (TextUtils.isEmpty(objClass) || TextUtils.isEmpty(objId)) {
            return false;
        }
        ParseObject object = ParseObject.create(objClass);
        object.setObjectId(objId);
        fetchAndNavigateToParseObject(object);
        return true;
    }
    
    boolean navigateFromDeepLink() {
        if (getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getParcelable("deepLink") == null)
            return false;
        
        // Deep link path: /<ClassName>/<objectId>
        List<String> segments = ((Uri)getIntent().getExtras().getParcelable("deepLink")).getPathSegments();
        // For a path such as /Ride/abc the segments are ["Ride","abc"]; fewer than two segments
        // are rejected.
        if (segments.size() < 2) return false;
        
        ParseObject object = null;
        if (segments.get(0).equals("Group")) {
            object = ParseObject.create("Group");
        } else if (segments.get(0).equals("Ride")) {
            object = ParseObject.create("Ride");
        } else if (segments.get(0).equals("PublicUser")) {
            object = ParseObject.create("PublicUser");
        }
        if (object != null) {
            object.setObjectId(segments.get(1));
            fetchAndNavigateToParseObject(object);
        }
        // Also returns true when the first segment is none of the three classes. Nothing opens
        // then, but onStart still removes the extra.
        return true;
    }
    
    void fetchAndNavigateToParseObject(ParseObject object) {
        // Hidden in the fetch callback on every outcome.
        showProgressDialog();
        object.fetchInBackground(new com.parse.GetCallback<ParseObject>(){
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    // A failed fetch, for example of a deleted object, falls back to the Home tab.
                    navigateTo("home");
                } else if (object.getClassName().equals("Ride")) {
                    Intent i = new Intent(MainActivity.this, RideDetailsActivity.class);
                    // The fetched object is handed over through the application cache by id rather
                    // than as an intent extra.
                    i.putExtra("cacheId", MyApplication.cacheParseObject(object));
                    startActivity(i);
                } else {
                    // Any class other than Ride, such as Group or PublicUser, opens a profile.
                    Utils.gotoProfile(MainActivity.this, object);
                }
                hideProgressDialog();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPostResume() {
    	super.onPostResume();
    	// With nothing restored, "home" is assumed so that refresh and the filter listener see the
    	// Home tab before the first navigateTo.
    	if (TextUtils.isEmpty(currentTag)) {
    		currentTag = "home";
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putString("currentTag", currentTag);
    }

    @Override
    public void refresh() {
    	// Looks up the fragment-manager tag that matches the current navigation tag. If that
    	// fragment is not a Refresher, nothing is refreshed.
    	String fragmentTag = "home".equals(currentTag) ? tagDiscover : "schedule".equals(currentTag) ? tagRides : currentTag;
    	Fragment f = getSupportFragmentManager().findFragmentByTag(fragmentTag);
    	// For example, currentTag "schedule" refreshes the fragment tagged "rides", if it
    	// implements Refresher.
    	if (f instanceof Utils.Refresher) ((Utils.Refresher)f).refresh();
    }
    
    /**
     * Runs two independent queries, each only asking whether at least one matching Notification
     * exists. When none matches, result is null and that badge is hidden.
     */
    public void UpdateBadges() {
        //unread
        ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser()).whereEqualTo("status", 0).getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject result, ParseException e) {
                // The view update is gated on Utils.checkContextValid, since the callback can
                // arrive after the activity has ended.
                if (Utils.checkContextValid(MainActivity.this)) {
                    btnNotifications.findViewById(R.id.badge).setVisibility(result != null ? View.VISIBLE : View.INVISIBLE);
                }
            }    
        });

        //unread inbox messages
        ParseQuery.getQuery("Notification").whereEqualTo("user", ParseUser.getCurrentUser()).whereDoesNotExist("status").whereDoesNotExist("read").whereEqualTo("type", 33).getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject result, ParseException e) {
                if (Utils.checkContextValid(MainActivity.this)) {
                    btnInbox.findViewById(R.id.badge).setVisibility(result != null ? View.VISIBLE : View.INVISIBLE);        	
                }
            }    
        });
    }
    
    /**
     * While the Discover filter is open, the right button reads "Hide" and closes it. Otherwise it
     * shows a plus icon that opens CreateRoutePostActivity.
     */
    void setupFilter() {
        if (discoverFragment != null && discoverFragment.isOpen()) {
        	navBar.btnRight.setText("Hide");
        	navBar.btnRight.setOnClickListener(new android.view.View.OnClickListener() {
        		@Override
				public void onClick(View view) {
					if (discoverFragment != null) {
        				discoverFragment.toggleFilter();
        			}
        		}});
        } else {
        	navBar.btnRight.setIcon(R.drawable.plus_white);
        	navBar.btnRight.setOnClickListener(new android.view.View.OnClickListener() {
        		@Override
				public void onClick(View view) {
        			startActivity(new Intent(MainActivity.this, CreateRoutePostActivity.class));
        		}});
        }
    }
}
