/*
 * Shows a route post as a RoutePostLayout with an embedded map that cannot be clicked or gestured.
 * The map, the bound data and the first layout pass arrive in no fixed order. For that reason
 * routeLayout.setupMap is called from each of them with whatever map and routeData hold at that
 * moment, and either of these may still be null.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;
import com.torratec.pogo.views.RoutePostLayout;

public class RoutePostCell extends ClickableViewHolder implements OnMapReadyCallback {
    RoutePostLayout routeLayout;

    MapView mapView;

    GoogleMap map;

    ParseObject routeData;

    boolean layoutDone;

    public static RoutePostCell Create(LayoutInflater inflater, ViewGroup parent)
    {
        return new RoutePostCell(inflater.inflate(R.layout.cell_route_post, parent, false));
    }

    public RoutePostCell(View itemView) {
        super(itemView);
        routeLayout = (RoutePostLayout)itemView.findViewById(R.id.routeLayout);
        mapView = (MapView) itemView.findViewById(R.id.mapView);
        // The MapView is created, resumed and its map requested once per holder here, not on each
        // bind.
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(this);
        mapView.setClickable(false);

        final View _itemView = itemView;
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Runs once, after the first layout, and sets the layout's isMapLayedout flag
                    // before handing it the map and data.
                    routeLayout.isMapLayedout = true;
                    routeLayout.setupMap(map, routeData);
                    // only the first layout pass is needed
                    _itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        );
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater)
    {

        routeData = (ParseObject) data;

        routeLayout.setupWithRoute(routeData);

        routeLayout.setupMap(map, routeData);

        // Clears clickability on the map view and, recursively, on every view beneath it.
        removeClickable(mapView);
    }

    void removeClickable(ViewGroup mapView) {
        mapView.setClickable(false);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            child.setClickable(false);
            if (child instanceof ViewGroup) {
                removeClickable((ViewGroup)child);
            }
        }
    }


    @Override
    public void onRecycled() {
        // On recycling, the map's contents are cleared and its type set to none before the holder
        // is bound to another post.
        if (map != null) {
            map.clear();
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
    }

    @Override
    public void onMapReady(GoogleMap _googleMap)
    {
        // Initializes the Maps SDK for this context before the map is configured.
        MapsInitializer.initialize(itemView.getContext());
        map = _googleMap;
        map.getUiSettings().setAllGesturesEnabled(false);
        routeLayout.setupMap(map, routeData
        );
    }
}
