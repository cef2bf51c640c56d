// Stand-in for ChatKit (com.stfalcon.chatkit): ImageLoader, the app's way of loading an avatar URL into a view.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
