/*
 * Asks a yes/no question and reports the answer to a listener: no calls `next` and yes calls
 * `yes`. A ride can be supplied through the constructor or `setRide`, and the listener through the
 * constructor or `setListener`.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.parse.ParseObject;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

/**
 * A ActionPromptDrive.
 */
public class ActionPromptDrive extends FrameLayout
{
//==============================================================================================
// region Fields
//==============================================================================================
    ParseObject ride;
    Utils.ActionPromptListener listener;

// endregion Fields

//==============================================================================================
// region Constructors
//==============================================================================================
    public ActionPromptDrive(Context context)
    {
        super(context);
        inflateLayout();
    }

    public ActionPromptDrive(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    public ActionPromptDrive(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * The fields are assigned before `inflateLayout`, matching the other prompts, though the click
     * handlers read them only when clicked.
     */
    public ActionPromptDrive(Context context, ParseObject ride, Utils.ActionPromptListener listener)
    {
        super(context);
        this.ride = ride;
        this.listener = listener;
        inflateLayout();
    }

// endregion Constructors

//==============================================================================================
// region Icon Subviews
//==============================================================================================
    void inflateLayout()
    {
        inflate(getContext(), R.layout.view_ride_action_drive, this);
        // The listener is read when the button is clicked, not when the handler is attached, so a
        // later `setListener` still takes effect. With no listener both buttons do nothing.
        findViewById(R.id.btnNo).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) listener.next();
            }
        });
        findViewById(R.id.btnYes).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) listener.yes();
            }
        });
    }

// endregion Icon Subviews

//==============================================================================================
// region Methods
//==============================================================================================
    public void setListener(Utils.ActionPromptListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only stores the ride. Nothing on screen is rebuilt.
     */
    public void setRide(ParseObject ride)
    {
        this.ride = ride;
    }
// endregion Methods
}
