// Stand-in for Google Play services maps: Circle, a circle shape on the map (kept, never drawn).
package com.google.android.gms.maps.model;

public final class Circle {
    final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.options = options;
    }
}
