/*
 * A circular image bound to a Parse object. setData stores the object, fetches it in the
 * background, picks a default drawable by class, and then loads the "picture" file. For a Group
 * the picture comes from its separately fetched "theme" object instead. Tapping opens the profile
 * of the stored object, and that listener is attached once inflation finishes.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

//Loads an image from data
//Fetches the data if necessary
public class ConnectionImageView extends ParseCircleImageView implements View.OnClickListener {
    ParseObject data;
    public ParseObject getData() { return data; }

    public void setData(ParseObject data) {
        this.data = data;

        // A null clears the stored object but leaves whatever image is already shown.
        if(this.data == null)
            return;

        this.data.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // On a fetch error, or once the view's context is no longer valid, nothing is
                // shown and the stored object is kept.
                if (e != null || !Utils.checkContextValid(getContext()))
                    return;

                //Now check to make sure that the object hasn't changed while we were loading
                if(ConnectionImageView.this.data == null || !ConnectionImageView.this.data.getObjectId().equals(object.getObjectId()))
                    return;

                // The fetched instance replaces the stored one, so later clicks open the profile
                // with loaded fields.
                ConnectionImageView.this.data = object;

                // load profile photo
                if(object.getClassName().equals("Child"))
                    defaultResourceId = R.drawable.giraffe_kidsavatar; //Default picture if no picture or if image doesn't exist
                else
                    defaultResourceId = R.drawable.no_photo; //Default picture if no picture or if image doesn't exist

                if(object.getClassName().equals("Group")) {
                    // A Group needs a second fetch, because its picture lives on its theme object.
                    object.getParseObject("theme").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e != null || object == null)
                                return;
                            setParseFile(object.getParseFile("picture"));
                        }
                    });
                }
                else
                    setParseFile(object.getParseFile("picture"));
            }
        });
    }

    public ConnectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attached after inflation, so clicks work for views created from XML.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(data == null)
            return;

        Utils.gotoProfile(getContext(), data);
    }
}
