/*
 * A cell showing a connection icon, a title and an optional details line for a Parse object. Each
 * constructor inflates view_user_cell into the view and looks up its children. setParseObject
 * clears the cell for null; otherwise it fetches the object in the background and then fills the
 * icon and the name. currentObject lets a late callback from an earlier object be ignored once the
 * cell has been rebound.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

public class UserView extends FrameLayout {

    ConnectionIcon connectionIcon;
    TextView lblTitle, lblDetails;
    /**
     * The object most recently passed to setParseObject; background callbacks compare against it.
     */
    private ParseObject currentObject;

    public UserView(Context context) {
        super(context);
        inflateLayout();
    }

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public UserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    void inflateLayout() {
        inflate(getContext(), R.layout.view_user_cell, this);
        connectionIcon = (ConnectionIcon) findViewById(R.id.connectionIcon);
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblDetails = (TextView) findViewById(R.id.lblDetails);
    }

    public void setParseObject(ParseObject object) {
        currentObject = object;
        final ParseObject requested = object;

        if (object == null) {
            connectionIcon.setData(null);
            setTitle("");
            setDetails("");
            return;
        }

        // The fetch fills only the icon and the title; the details line is left to the caller
        // through setDetails.
        object.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Reference comparison: if a cell is bound to A and then to B, A's callback finds
                // requested (A) != currentObject (B) and returns without touching the cell.
                if (e != null || object == null || requested != currentObject) {
                    return;
                }

                // Setup photo
                connectionIcon.setData(object);

                // Name
                setTitle(Utils.fullName(object));
            }
        });
    }

    public void setIcon(int res) {
        connectionIcon.setBackgroundResource(res);
    }

    public void setTitle(String title) {
        lblTitle.setText(title);
    }

    public void setDetails(String details) {
        lblDetails.setText(details);
        // Details are hidden when null or empty.
        lblDetails.setVisibility(TextUtils.isEmpty(details) ? GONE : VISIBLE);
    }
}
