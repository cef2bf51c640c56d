/*
 * A circular connection icon that shows one of three things: a connection's image (`setData`), a
 * short text label on a waypoint background (`setTextIcon`), or only a background resource, with
 * both children hidden. Clicks anywhere on the view are passed to the image view's own click
 * handling.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;

/**
 * A ConnectionIcon.
 */
public class ConnectionIcon extends FrameLayout implements View.OnClickListener
{
//==============================================================================================
// region Fields
//==============================================================================================
    ConnectionImageView img;
    TextView lbl;

// endregion Fields

//==============================================================================================
// region Constructors
//==============================================================================================
    public ConnectionIcon(Context context)
    {
        super(context);
        inflateLayout();
    }

    public ConnectionIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    public ConnectionIcon(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

// endregion Constructors

//==============================================================================================
// region Icon Subviews
//==============================================================================================
    void inflateLayout()
    {
        inflate(getContext(), R.layout.view_connection_icon, this);
        img = (ConnectionImageView) findViewById(R.id.imgConnection);
        lbl = (TextView) findViewById(R.id.lblText);
        // The whole view acts as the click target, so taps on the label or padding still reach the
        // image handler.
        setOnClickListener(this);
    }

    public void setData(ParseObject contactData)
    {
        // The image always receives the data, but only non-null data switches the view back to the
        // image. Null leaves whichever child was visible before.
        img.setData(contactData);
        if (contactData != null) {
            img.setVisibility(VISIBLE);
            lbl.setVisibility(GONE);
        }
    }

    public void setTextIcon(String text)
    {
        // lbl is shown here, even if setData or setBackgroundResource hid it earlier.
        // lbl.setBackgroundResource is the TextView's method, not the override below.
        img.setVisibility(GONE);
        lbl.setVisibility(VISIBLE);
        lbl.setBackgroundResource(R.drawable.waypoint);
        lbl.setText(text);
    }

    @Override
    public void setBackgroundResource(int resid)
    {
        // Hides both children so only the background shows. `setData` with non-null data or
        // `setTextIcon` makes a child visible again.
        super.setBackgroundResource(resid);
        img.setVisibility(GONE);
        lbl.setVisibility(GONE);
    }

// endregion Icon Subviews

//==============================================================================================
// region Events
//==============================================================================================
    @Override
    public void onClick(View v)
    {
        // Passes this view as the clicked view, whichever part was tapped, even while the image
        // itself is hidden.
        img.onClick(v);
    }

// endregion Events
}
