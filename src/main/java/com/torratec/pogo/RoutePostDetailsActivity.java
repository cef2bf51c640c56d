package com.torratec.pogo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.views.RoutePostLayout;

/**
 * One route post, opened from Discover with the route under the "cacheId" extra. The route card's
 * message button leads on to messaging the driver.
 */
public class RoutePostDetailsActivity extends BaseActivity implements OnMapReadyCallback {

    ParseObject route;
    RoutePostLayout routeLayout;
    MapView mapView;
    GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            route = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
        }
        // Without the route (a lost cache after the process was killed) there is nothing to show.
        if (route == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_route_post_details);

        NavigationBar navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.lblTitle.setText(Constants.PageNames.ROUTE);
        navBar.btnLeft.setIcon(R.drawable.back_white);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navBar.btnRight.setVisibility(View.INVISIBLE);

        routeLayout = (RoutePostLayout) findViewById(R.id.routeLayout);
        routeLayout.setupWithRoute(route);

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(this);

        // setupMap needs the map laid out first, so it is called after the first layout and again
        // when the map is ready, whichever comes last drawing the route.
        final View content = findViewById(R.id.contentView);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                routeLayout.isMapLayedout = true;
                routeLayout.setupMap(map, route);
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(this);
        map = googleMap;
        routeLayout.setupMap(map, route);
    }
}
