// Stand-in for Google Play services maps: Projection, converting between map coordinates and screen pixels of the
// map view (Web Mercator, 256 dp world at zoom 0, camera target at the view's center), taken when the map was asked.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double centerX, centerY, worldSize;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.centerX = x(target) * worldSize;
        this.centerY = y(target) * worldSize;
        this.width = width;
        this.height = height;
    }

    /** Mercator x of a point, 0..1 from the 180th meridian eastwards. */
    static double x(LatLng point) {
        return point.longitude / 360 + 0.5;
    }

    /** Mercator y of a point, 0..1 from the north edge southwards. */
    static double y(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromXY(double x, double y) {
        double lat = 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
        return new LatLng(lat, (x - 0.5) * 360);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location) * worldSize - centerX + width / 2.0),
                (int) Math.round(y(location) * worldSize - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromXY((point.x - width / 2.0 + centerX) / worldSize, (point.y - height / 2.0 + centerY) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
