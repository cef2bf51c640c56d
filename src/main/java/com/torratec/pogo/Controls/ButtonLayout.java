/*
 * A FrameLayout that inflates a chosen layout into itself and then reaches its label, optional
 * title, icon and optional clear button by fixed view ids. When built from XML, the layout
 * attribute is read first and inflated, and only then are text, hint, title and icon applied to
 * the inflated views; the code-only constructor inflates the default layout. The clear button
 * shows only while the label holds text and deletion is allowed. Tapping it notifies
 * deleteListener with this whole layout and then empties the label.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratec.pogo.R;

public class ButtonLayout extends FrameLayout {
    View.OnClickListener deleteListener;
    String hintText = "";
    /**
     * Defaults to true. While it is false, setText leaves the clear button alone, so after
     * setCanDelete(false) it stays hidden through later text changes.
     */
    boolean canDelete = true;
    View btnDelete;

    public ButtonLayout(Context context) {
        super(context);
        // Runs during construction, so an override of getDefaultLayoutId must not depend on
        // subclass fields, which are not yet initialised here.
        inflateLayout(getDefaultLayoutId());
    }

    public ButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public void setText(String text) {
        TextView lbl = (TextView) findViewById(R.id.lblText);
        lbl.setText(text);
        // For example, setText("") hides the button and setText("Al") shows it, provided canDelete
        // is true and the layout has a btnDelete view.
        if (canDelete && btnDelete != null)
            btnDelete.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public String getText() {
        return ((TextView) findViewById(R.id.lblText)).getText().toString();
    }

    public TextView getTextLabel(){
        return  (TextView)findViewById(R.id.lblText);
    }

    public void setHint(String text) {
        TextView lbl = (TextView) findViewById(R.id.lblText);
        lbl.setHint(text);
    }

    public void setTitle(String text) {
        // The title view is optional per layout, so the lookup is checked before the cast.
        if(findViewById(R.id.lblTitle) != null)
            ((TextView) findViewById(R.id.lblTitle)).setText(text);
    }

    /**
     * setCanDelete(true) shows the button even when the label is empty, until the next setText
     * recomputes it from the text.
     */
    public void setCanDelete(boolean show) {
        canDelete = show;
        if (btnDelete != null)
            btnDelete.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDeleteListener(View.OnClickListener l) {
        deleteListener = l;
    }

    public void setIcon(int resource) {
        View img = findViewById(R.id.imgIcon);
        // The icon view may be a plain View in some layouts, in which case the resource is set as
        // its background instead.
        if(img instanceof ImageView)
            ((ImageView) img).setImageResource(resource);
        else
            findViewById(R.id.imgIcon).setBackgroundResource(resource);
    }

    private void inflateLayout(int layoutId) {
        // Passing this as root attaches the inflated children directly to this layout, and every
        // findViewById in the class depends on that having happened.
        inflate(getContext(), layoutId, this);

        btnDelete = findViewById(R.id.btnDelete);
        if (btnDelete != null) {
            // The starting visibility follows whatever text the inflated layout already held.
            btnDelete.setVisibility(TextUtils.isEmpty(((TextView) findViewById(R.id.lblText)).getText()) ? GONE : VISIBLE);
            btnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteListener != null) {
                        // Passes the ButtonLayout rather than the button, so one listener can tell
                        // several of these layouts apart.
                        deleteListener.onClick(ButtonLayout.this);
                    }

                    ((TextView) ButtonLayout.this.findViewById(R.id.lblText)).setText("");
                }
            });
        }
    }

    /**
     * Two passes over the attributes are needed because text, hint, title and icon all write into
     * views that exist only after the chosen layout is inflated.
     */
    void readAttributes(Context context, AttributeSet attrs) {
        //get the attributes specified in attrs.xml using the name we included
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonLayout);
        int count = a.getIndexCount();

        int layoutId = getDefaultLayoutId();

        //Have to get layout first
        for (int i=0 ;i<count; i++) {
            int attr = a.getIndex(i);

            switch(attr) {
                case R.styleable.ButtonLayout_layout:
                    // Falls back to the default layout when the attribute does not resolve to a
                    // resource.
                    layoutId = a.getResourceId(attr, layoutId);
                    break;
            }
        }

        inflateLayout(layoutId);

        //now read the rest
        for (int i=0 ;i<count; i++)
        {
            int attr = a.getIndex(i);

            switch(attr)
            {
                case R.styleable.ButtonLayout_text:
                    setText(a.getString(attr));
                    break;
                case R.styleable.ButtonLayout_hint:
                    setHint(a.getString(attr));
                    break;
                case R.styleable.ButtonLayout_title:
                    setTitle(a.getString(attr));
                    break;
                case R.styleable.ButtonLayout_icon:
                    // Uses the grey add drawable when the icon attribute does not resolve to a
                    // resource.
                    setIcon(a.getResourceId(attr, R.drawable.add_grey));
                    break;
            }
        }
        // Recycled only after both passes, since each pass reads from the same TypedArray.
        a.recycle();
    }

    /**
     * Subclasses override this to swap in another layout that uses the same view ids.
     */
    protected @LayoutRes
    int getDefaultLayoutId() { return R.layout.view_stacked_button; }
}
