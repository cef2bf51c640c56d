/*
 * Shows a contacts screen whose navigation bar has the Contacts title and a close button that
 * finishes the activity; the screen's content comes from its layout.
 */
package com.torratec.pogo;

import android.os.Bundle;
import android.view.View;

import com.torratec.pogo.Controls.NavigationBar;

public class ContactSearchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);

        NavigationBar navBar = ((NavigationBar)findViewById(R.id.navBar));
        navBar.lblTitle.setText(Constants.PageNames.CONTACTS);
        navBar.btnLeft.setIcon(R.drawable.close);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the bar, so the other bar items
        // stay where they are.
        navBar.btnRight.setVisibility(View.INVISIBLE);

    }
}
