package com.torratec.pogo;

import android.os.Bundle;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.views.ShareFragment;


/**
 * Share screen for a group, opened from its profile with the group under the "cacheId" extra. It
 * only hosts ShareFragment, whose back button closes it.
 */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // After recreation the framework restores the fragment with its own saved content.
        if (savedInstanceState != null) return;

        ParseObject group = null;
        if (getIntent().getExtras() != null) {
            group = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
        }

        final ShareFragment fragment = new ShareFragment();
        fragment.content = group;
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, "share").commit();

        // As on the invite screen, the group's access code goes into the message when codes are
        // enabled and the code can be read.
        if (group != null && group.getBoolean("codeEnabled") && group.getParseObject("privateData") != null) {
            group.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (object != null && object.getMap("data") != null && object.getMap("data").get("code") != null) {
                        fragment.groupCode = (String) object.getMap("data").get("code");
                    }
                }
            });
        }
    }
}
