/*
 * Lets the user write a private message to the driver of a route that an earlier screen placed in
 * the app's object cache, found by the "cacheId" extra. On send it works out the driver's user id
 * and asks Utils.getChatForUsers for a chat with that user. It then saves a Message object
 * addressed to that chat and replaces itself with ChatActivity for the chat, passing the chat
 * through the same cache. The left nav button asks for confirmation before discarding the draft,
 * and the draft text is kept across recreation through the saved instance state.
 */
package com.torratec.pogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreateRoutePostMessageActivity extends BaseActivity {
    /**
     * Loaded from the cache in onCreate. Its "driver" must be set, because both the title and the
     * send handler read it.
     */
    public ParseObject route;
    EditText inputMessage;
    TextView lblTitle;
    TextView lblRouteTitle;
    View btnSend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_route_post_message);

        findViewById(R.id.btnNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(CreateRoutePostMessageActivity.this)
                        .setTitle("Are you sure you?")
                        .setMessage("Your message has not been sent. Are you sure you want to discard your message?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        // Requires the launching intent to carry a "cacheId" string. The route read here is used
        // by everything below, including the title set at the end of onCreate.
        route = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));

        inputMessage = (EditText)findViewById(R.id.inputMessage);
        // Puts the cursor in the message box so the user can type at once.
        inputMessage.requestFocus();
        lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblRouteTitle = (TextView)findViewById(R.id.lblRouteTitle);
        btnSend = findViewById(R.id.btnSend);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops before any network work when the box is empty.
                if (TextUtils.isEmpty(inputMessage.getText().toString())) {
                    // Tell the user the message is empty.
                    new AlertDialog.Builder(CreateRoutePostMessageActivity.this)
                            .setTitle("Empty message")
                            .setMessage("Please enter a message to send.")
                            .setPositiveButton("Ok", null)
                            .show();
                    return;
                }

                showProgressDialog();

                List<String> userIds = new ArrayList<>();
                // A driver may be a PublicUser object, whose "user" pointer holds the real user;
                // any other driver object is taken to be the user itself. For example, a
                // PublicUser driver contributes driver.user.objectId to the list.
                ParseObject driver = route.getParseObject("driver");
                if (driver.getClassName().equals(Constants.ParseClasses.PublicUser))
                    userIds.add(driver.getParseObject("user").getObjectId());
                else
                    userIds.add(driver.getObjectId());

                // The lookup runs in the background. Its error arrives as an Object and is cast to
                // ParseException for the shared error handler.
                Utils.getChatForUsers(userIds,  new Utils.CompletionHandler<ParseObject>(){
                    @Override
                    public void onComplete(final ParseObject chat, Object error) {
                        // A true result means there was an error, so the dialog is hidden and
                        // nothing is saved.
                        if (Utils.handleParseError(CreateRoutePostMessageActivity.this, (ParseException) error))
                        {
                            hideProgressDialog();
                            return;
                        }

                        showProgressDialog();
                        ParseObject message = ParseObject.create(Constants.ParseClasses.Message);
                        message.put("message", inputMessage.getText().toString());
                        // The "to" field is a list holding just this one chat, built with an
                        // instance initializer on an anonymous ArrayList.
                        message.put("to", new ArrayList<ParseObject>() {{add(chat);}});
                        message.put("type", Constants.MessageType.Message);
                        message.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (!Utils.handleParseError(CreateRoutePostMessageActivity.this, e))
                                {
                                    // The chat screen opens only when a chat came back. Otherwise
                                    // the activity stays open after the save.
                                    if (chat != null) {
                                        Intent intent = new Intent(CreateRoutePostMessageActivity.this, ChatActivity.class);
                                        intent.putExtra("cacheId", MyApplication.cacheParseObject(chat));
                                        // Finishing first takes this screen off the back stack, so
                                        // going back from the chat skips the finished message
                                        // form.
                                        finish();
                                        startActivity(intent);
                                    }
                                }
                                hideProgressDialog();
                            }
                        });
                        hideProgressDialog();
                    }
                });
            }
        });

        AttributedString str = new AttributedString();
        // Builds the title "Send a message to " followed by the driver's first name, with the name
        // coloured black.
        str.append("Send a message to ").append(Utils.firstName(route.getParseObject("driver")), ContextCompat.getColor(this, com.torratec.pogo.R.color.colorBlack));

        lblTitle.setText(str);
        lblRouteTitle.setText(Utils.routeTitle(route));

        // Restores a draft saved by onSaveInstanceState under the "message" key.
        if (savedInstanceState != null) {
            inputMessage.setText(savedInstanceState.getString("message"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the draft text so onCreate can put it back after the activity is recreated.
        outState.putString("message", inputMessage.getText().toString());
    }
}
