// Stand-in for Google Play services maps: PolylineOptions, the settings a polyline is added with.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    int color;
    float width;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
