/*
 * Builds an invite link for a Parse object and shares it by email, SMS, clipboard or the system
 * share sheet. The caller sets content, groupCode and title before the fragment is shown;
 * onSaveInstanceState stores them and onCreateView restores them. onStart asks Branch for a short
 * link under a progress dialog and puts it in link and lblLink. Each share button then builds
 * subject and message from link through setupForEmail or setupForText, whose wording depends on
 * whether content is a Group.
 */
package com.torratec.pogo.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class ShareFragment extends Fragment {

    public String title = "Share Invite Link";
    /**
     * The object being shared; it must be set before the email, SMS or share-sheet buttons are
     * used, since both message builders call getClassName on it.
     */
    public ParseObject content;
    public String groupCode;
    TextView lblLink;
    String subject, message, link;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_share, container, false);

        // Use restored variables
        if (savedInstanceState != null) {
            // Content is restored through the application cache by the key that
            // onSaveInstanceState saved.
            content = MyApplication.getCachedParseObject(savedInstanceState.getString("cacheId"));
            groupCode = savedInstanceState.getString("groupCode");
            title = savedInstanceState.getString("title");
        }

        NavigationBar navBar = (NavigationBar) view.findViewById(R.id.navBar);
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.btnLeft.setIcon(R.drawable.back_white);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        navBar.lblTitle.setText(title);

        lblLink = (TextView) view.findViewById(R.id.lblLink);
        // A user being shared writes the link into a separate label under its own header, and the
        // group header is hidden.
        if(content instanceof ParseUser)
        {
            lblLink = (TextView) view.findViewById(R.id.lblMyShareLink);
        }
        view.findViewById(R.id.headerView).setVisibility(content instanceof ParseUser ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.headerViewUser).setVisibility(content instanceof ParseUser ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.btnEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { setupForEmail(); Utils.sendEmail(getContext(), subject, message, null); }
        });
        view.findViewById(R.id.btnSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { setupForText(); Utils.sendMessage(getContext(), subject, message); }
        });
        view.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { if (link == null) return; Utils.copyToClipboard(getContext(), link); Toast.makeText(getContext(), "Invite link copied!", Toast.LENGTH_SHORT).show(); }
        });
        view.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share sheet uses the text wording; the subject it sets is not used here.
                setupForText();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");
                getContext().startActivity(intent);
            }
        });

        // Setup based on content
        if (content != null && "Group".equals(content.getClassName())) {
            ((TextView)view.findViewById(R.id.lblTitle)).setText(content.getString("name"));
            ((ConnectionImageView)view.findViewById(R.id.imgPhoto)).setData(content);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Content cannot go straight into the Bundle, so it is cached and only the returned key is
        // saved.
        savedInstanceState.putString("cacheId", MyApplication.cacheParseObject(content));
        savedInstanceState.putString("groupCode", groupCode);
        savedInstanceState.putString("title", title);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Create share url, which adds a deeplink parsing layer
        final BaseActivity baseActivity = Utils.getBaseActivity(getContext());
        // Runs on every start, so a new short link is requested each time the fragment becomes
        // visible; the dialog is hidden in the callback whether or not an error came back.
        baseActivity.showProgressDialog();
        BranchUniversalObject universalObject = Utils.createShareObject(content);
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("applink")
                .setFeature("sharing");
        universalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                baseActivity.hideProgressDialog();
                // The URL is kept only when handleGenericError returns false.
                if (!Utils.handleGenericError(getContext(), error)) {
                    link = url;
                    lblLink.setText(url);
                }
            }
        });
    }

    /**
     * Both branches embed link as it currently stands. The "Code:" line is added only when
     * groupCode is non-empty, so with groupCode "" the link is followed directly by the sign-off.
     */
    void setupForEmail() {
        if (content.getClassName().equals("Group")) {
            subject = "Let’s carpool! Invitation to join Pogo Rides";
            message = "Hi! I’ve been using this cool (free) app to help me find carpools and keep them running smoothly." +
                "\n\nI’ve set up a group for us called " + Utils.firstName(content) + ". " +
                "Who knows…maybe we’re headed across town at the same time and don’t even know it." +
                "\n\n" + link + (TextUtils.isEmpty(groupCode) ? "" : "\nCode: " + groupCode) +
                "\n\nLet's roll!\n" + Utils.firstName(ParseUser.getCurrentUser());
        }
        else {
            subject = "Let’s carpool! Invitation to join Pogo Rides";
            message = "Hi! I’ve been using this cool (free) app to help us find carpools and keep them running smoothly." +
                " Who knows…maybe we’re headed across town at the same time and don’t even know it." +
                " \n\nClick this link on your phone to go to the App Store and then magically meet me in the app!" +
                "\n\n" + link +
                "\n\nLet's roll!\n" + Utils.firstName(ParseUser.getCurrentUser());
        }
    }

    /**
     * Subject is set to an empty string, since SMS and the share sheet show only the message.
     */
    void setupForText() {
        if (content.getClassName().equals("Group")) {
            subject = "";
            message = "Hi! I’m using this new app, Pogo Rides, to find and organize carpools for our kids." +
                "\n\nI’ve set up a group for us called " + Utils.firstName(content) + ". " +
                "I hope you’ll join!" +
                "\n\nLink: " + link + (TextUtils.isEmpty(groupCode) ? "" : "\nCode: " + groupCode);
        }
        else {
            subject = "";
            message = "Hi! I’m using this new (free) app, Pogo Rides, to find and organize carpools for our kids. " +
                "I hope you’ll join!" +
                "\n\nLink: " + link;
        }
    }
}
