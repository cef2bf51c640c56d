// Stand-in for Google Play services maps: OnMapReadyCallback, called with the map by getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
