// Stand-in for Branch (link-attribution service): LinkProperties, the analytics labels of a link (kept, unused locally).
package io.branch.referral.util;

public class LinkProperties {
    String channel;
    String feature;

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }
}
