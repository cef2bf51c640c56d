// Stand-in for Google Play services maps: GoogleMap, a renderer that keeps the markers, shapes, camera and listeners
// the code sets and draws nothing. Camera moves take effect at once and report camera-idle on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The map's view, whose size the camera and projection use. */
    View view;
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    int mapType = MAP_TYPE_NORMAL;
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    OnMarkerClickListener onMarkerClickListener;
    OnCameraIdleListener onCameraIdleListener;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition current = cameraPosition;
        if (update.bounds == null) {
            cameraPosition = new CameraPosition(update.target, clampZoom(update.zoom));
        } else {
            // Fit the bounds inside the view less the padding on each side.
            double west = Projection.x(update.bounds.southwest), east = Projection.x(update.bounds.northeast);
            if (east < west) {
                east += 1;
            }
            double north = Projection.y(update.bounds.northeast), south = Projection.y(update.bounds.southwest);
            double tile = 256 * density();
            // The real map throws for a bounds update made before its view has a size; here the
            // screen size is used in that case instead.
            double zoomX = Math.log(Math.max(1, width() - 2 * update.padding) / ((east - west) * tile)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, height() - 2 * update.padding) / ((south - north) * tile)) / Math.log(2);
            cameraPosition = new CameraPosition(Projection.fromXY((west + east) / 2, (north + south) / 2),
                    clampZoom((float) Math.min(zoomX, zoomY)));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        CameraPosition position = cameraPosition;
        return new Projection(position.target, position.zoom, width(), height(), density());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** The map counts as loaded once its view has been laid out with a size. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        final Runnable report = new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        };
        if (view == null || view.getWidth() > 0) {
            mainHandler.post(report);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mainHandler.post(report);
                }
            }
        });
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // Before the view is laid out, the screen size stands in for the view's.
    private DisplayMetrics metrics() {
        return android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : metrics().density;
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }
}
