/*
 * Lets a user invite people to an existing group, either through a share screen or by choosing
 * contacts. The group arrives through an object cache keyed by the cacheId extra. On each start
 * the group is refetched from Parse along with its theme, its stored invites and, when code access
 * is enabled, its join code from private data. The share and invite screens are fragments added
 * over the layout under the tags share and invite. The contacts fragment reports back through
 * contactsListener, which merges the choice with the existing invites, saves the group and
 * finishes with RESULT_OK.
 */
package com.torratec.pogo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.SelectContactsFragment;
import com.torratec.pogo.views.ShareFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupInviteActivity extends BaseActivity {

    NavigationBar navBar;

    ParseObject group;
    List<ParseObject> pendingInvites = new ArrayList<>();
    String groupCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        navBar = (NavigationBar)findViewById(R.id.navBar);
        navBar.lblTitle.setText("Invite");

        if (getIntent().getExtras() != null) {
            // Without this extra, group stays null and onStart skips the fetch.
            if (getIntent().getExtras().getString("cacheId") != null) {
                group = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
            }
        }

        // After recreation the fragment manager restores the contacts fragment, but its listener
        // field is not part of that restored state, so it is reattached here.
        if (savedInstanceState != null) {
            SelectContactsFragment fragment = (SelectContactsFragment)getSupportFragmentManager().findFragmentByTag("invite");
            if (fragment != null) {
                fragment.listener = contactsListener;
            }
        }

        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnLeft.setIcon(R.drawable.close_white);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fragment already registered as share is reused with refreshed content, and it
                // is only added when not yet attached; the back stack entry lets Back remove it
                // again.
                ShareFragment fragment = (ShareFragment)getSupportFragmentManager().findFragmentByTag("share");
                if (fragment == null) {
                    fragment = new ShareFragment();
                }
                fragment.content = group;
                // An empty code leaves any code the fragment already holds in place.
                if (!TextUtils.isEmpty(groupCode)) {
                    fragment.groupCode = groupCode;
                }
                if (!fragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_right, R.anim.exit_right, R.anim.enter_right, R.anim.exit_right).add(R.id.fragmentContainer, fragment, "share").addToBackStack("").commit();
                }
            }
        });
        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectContactsFragment fragment = (SelectContactsFragment)getSupportFragmentManager().findFragmentByTag("invite");
                if (fragment == null) {
                    fragment = new SelectContactsFragment();
                }
                // The current pending invites are handed over on every tap, so the picker reflects
                // the latest fetch.
                fragment.setPendingInvites(pendingInvites);
                fragment.setTitle("Select people to invite");
                fragment.setActionText("Invite");
                fragment.listener = contactsListener;
                if (!fragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_right, R.anim.exit_right, R.anim.enter_right, R.anim.exit_right).add(R.id.fragmentContainer, fragment, "invite").addToBackStack("").commit();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on every start, so the group is refetched whenever the screen comes back into
        // view; each showProgressDialog call is matched by a hideProgressDialog in the callback
        // that ends that fetch.
        if (group != null) {
            showProgressDialog();
            group.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {

                    if (!Utils.handleParseError(GroupInviteActivity.this, e)) {
                        group = object;
                        showProgressDialog();
                        group.getParseObject("theme").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                hideProgressDialog();
                            }
                        });
                        // pendingInvites is replaced only when the group has an invites list;
                        // otherwise the previous list stays.
                        if (group.containsKey("invites") && group.getList("invites") != null) {
                            // Invited phone contacts are stored as maps; only objects are kept.
                            pendingInvites = new ArrayList<>();
                            for (Object invite : group.getList("invites")) {
                                if (invite instanceof ParseObject) pendingInvites.add((ParseObject) invite);
                            }
                        }

                        if (group.getBoolean("codeEnabled")) {
                            showProgressDialog();
                            group.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    // The error is not checked here; a missing object or code
                                    // simply leaves groupCode unset.
                                    if (object != null) {
                                        if (object.getMap("data") != null && object.getMap("data").get("code") != null) {
                                            groupCode = (String)object.getMap("data").get("code");
                                        }
                                    }
                                    hideProgressDialog();
                                }
                            });
                        }
                    }
                    // This runs on both success and failure, while the nested theme and code
                    // fetches hide their own dialogs when they finish.
                    hideProgressDialog();
                }
            });
        }
    }

    SelectContactsFragment.SelectContactsFragmentListener contactsListener = new SelectContactsFragment.SelectContactsFragmentListener() {

        @Override
        public void gotSelection(Utils.LocalAndPogoContacts contacts) {
            // An empty selection returns without saving or closing the screen.
            if (contacts.isEmpty()) {
                return;
            }
            // Existing pending invites are appended so that writing the invites field keeps them
            // alongside the new selection.
            for (ParseObject pendingInvite : pendingInvites) {
                contacts.add(pendingInvite);
            }
            group.put("invites", contacts.getMixedInvites());

            showProgressDialog();
            group.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On a Parse error the activity stays open after the error is handled; only a
                    // successful save reports RESULT_OK and finishes.
                    if (!Utils.handleParseError(GroupInviteActivity.this, e)) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    hideProgressDialog();
                }
            });
        }
    };
}
