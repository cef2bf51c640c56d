// Stand-in for Branch (link-attribution service): BranchUniversalObject, the content a link points at. Short links
// are built locally in the app's own deep-link form, pogo://open/<objectClass>/<objectId>, from the metadata.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {
    private static final String LINK_SCHEME = "pogo";
    private static final String LINK_HOST = "open";

    private final ContentMetadata contentMetadata = new ContentMetadata();
    String title;
    String canonicalIdentifier;
    String contentDescription;

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.contentDescription = description;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        contentMetadata.addCustomMetadata(key, value);
        return this;
    }

    public ContentMetadata getContentMetadata() {
        return contentMetadata;
    }

    /** Calls back on the main looper; content without objectClass/objectId links to the app's start. */
    public void generateShortUrl(Context context, LinkProperties linkProperties, final Branch.BranchLinkCreateListener callback) {
        // Context and linkProperties are ignored and the error is always null, unlike Branch,
        // whose link comes from its service and is shaped by link properties and content fields;
        // here only objectClass and objectId shape it.
        Uri.Builder link = new Uri.Builder().scheme(LINK_SCHEME).authority(LINK_HOST);
        String objectClass = contentMetadata.getCustomMetadata().get("objectClass");
        String objectId = contentMetadata.getCustomMetadata().get("objectId");
        if (objectClass != null && objectId != null) {
            link.appendPath(objectClass).appendPath(objectId);
        }
        final String url = link.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }
}
