/*
 * ImageView that loads its picture with Glide from a Parse file, a URL string or a Uri. Parse
 * files are decoded as bitmaps sized to a 90 dp square and center-cropped, with a quarter-size
 * thumbnail shown first. A null file or one with an empty URL falls back to defaultResourceId,
 * which starts as the no_photo drawable.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

public class WebImage extends AppCompatImageView {
    public WebImage(Context context) {
        super(context);
    }

    public WebImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only read by setParseFile, so it must be set before that call to take effect.
     */
    protected int defaultResourceId = R.drawable.no_photo;

    public void setDefaultResourceId(int defaultResourceId){
        this.defaultResourceId = defaultResourceId;
    }

    public void setParseFile(ParseFile file) {

        if(file!=null&&!TextUtils.isEmpty(file.getUrl())) {
            // override makes Glide decode to this fixed square instead of the view's measured
            // size.
            int newHeight = Utils.dpToPix(getContext(), 90);
            Glide.with(getContext())
                    .load(file.getUrl())
                    .asBitmap()
                    .thumbnail(0.25f)
                    .override(newHeight, newHeight)
                    .centerCrop()
                    .into(this);
        } else {
            Glide.with(getContext()).load(defaultResourceId).into(this);
        }
    }

    /**
     * A null or empty URL loads nothing and leaves the current image in place, unlike
     * setParseFile, which shows the default.
     */
    public void setImageURL(String url) {
        if(!TextUtils.isEmpty(url)) {
            Glide.with(getContext())
                    .load(url)
                    .asBitmap()
                    .thumbnail(0.25f)
                    .centerCrop()
                    .into(this);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        Glide.with(getContext()).load(uri).fitCenter().into(this);
    }
}
