package com.torratec.pogo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The logged-out screen. Utils.doLogout starts it on a cleared task, and it leads a new or
 * returning user into SignupActivity, which signs in by phone either way.
 */
public class OutdoorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outdoors);

        findViewById(R.id.btnGetStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OutdoorsActivity.this, SignupActivity.class));
                // Backing out of signup logs out, which starts this screen again.
                finish();
            }
        });
    }
}
