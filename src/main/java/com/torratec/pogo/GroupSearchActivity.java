/*
 * Shows a group list fragment from the layout, configured by two Intent booleans that also pick
 * the title, with buttons to close the screen and to create a new group.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.views.GroupsSearchFragment;

public class GroupSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);

        String title = "Groups";

        // Missing booleans read as false. Title trace: showCarpool alone gives Carpools,
        // showCommunities alone gives Communities, both give Groups, and neither leaves the
        // default Groups.
        if (getIntent().getExtras() != null) {
            // The fragment is declared in the layout, so it already exists after setContentView.
            GroupsSearchFragment fragment = (GroupsSearchFragment)getSupportFragmentManager().findFragmentById(R.id.groups_fragment);
            fragment.setShowMyCarpool(getIntent().getExtras().getBoolean("showCarpool"));
            if (getIntent().getExtras().getBoolean("showCarpool")) title = "Carpools";
            fragment.setShowMyPublic(getIntent().getExtras().getBoolean("showCommunities"));
            if (getIntent().getExtras().getBoolean("showCommunities")) title = "Communities";
            if (getIntent().getExtras().getBoolean("showCarpool") && getIntent().getExtras().getBoolean("showCommunities")) title = "Groups";
        }

        NavigationBar bar = (NavigationBar)findViewById(R.id.navBar);
        bar.lblTitle.setText(title);
        bar.btnLeft.setIcon(R.drawable.close);
        bar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.btnRight.setIcon(R.drawable.plus_white);
        bar.btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group creation opens on top of this screen, which stays in the back stack.
                Intent i = new Intent(GroupSearchActivity.this, AddEditGroupActivity.class);
                startActivity(i);
            }
        });
    }
}
