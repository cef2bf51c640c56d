/*
 * Runs a two-page introduction to route posts inside the inherited pager. The first page only
 * advances, and the second offers to create a route or skip. Both pages share one action button
 * and the navigation bar, so each page's onEnter rebinds their text, listeners and visibility
 * instead of relying on what the previous page left behind.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.PagerActivity;
import com.torratec.pogo.Utils.Utils;

public class FTUERoutePostActivity extends PagerActivity {

    Utils.PageData page1;
    Utils.PageData page2;

    NavigationBar navBar;
    TextView btnAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and both pages are set up before super.onCreate is called, so the list in
        // pages is already filled when the base class's onCreate runs.
        setContentView(R.layout.activity_ftueroute_post);
        navBar = (NavigationBar)findViewById(R.id.navBar);
        btnAction = (TextView)findViewById(R.id.btnAction);

        pages.add(new Utils.PageData(findViewById(R.id.page1), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setText("Next");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        next();
                    }
                });

                // Both buttons are hidden on every entry because the second page makes the right
                // button visible as Skip, and that state would otherwise remain when coming back
                // to this page.
                navBar.btnLeft.setVisibility(View.INVISIBLE);
                navBar.btnRight.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onExit() {

            }
        }));
        pages.add(new Utils.PageData(findViewById(R.id.page2), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setText("Create a Route");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.logEvent("ftue_route_post_start");
                        // The intro is not finished here, so it stays underneath and returning
                        // from route creation lands back on this page.
                        startActivity(new Intent(FTUERoutePostActivity.this, CreateRoutePostActivity.class));
                    }
                });

                navBar.btnLeft.setVisibility(View.INVISIBLE);
                navBar.btnRight.setVisibility(View.VISIBLE);
                navBar.btnRight.setText("Skip");
                navBar.btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping asks for confirmation first: only Ok logs the skip event and
                        // closes the intro, while Cancel has no listener and just dismisses the
                        // dialog.
                        new AlertDialog.Builder(FTUERoutePostActivity.this)
                                .setTitle("Skip How-To?")
                                .setMessage("That's ok! You can create routes anytime by tapping the + button in Discover.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyApplication.logEvent("ftue_route_post_skip");
                                        finish();
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                });
            }

            @Override
            public void onExit() {

            }
        }));

        super.onCreate(savedInstanceState);
    }

}
