// Stand-in for Google Play services maps: UiSettings, the map's controls and gestures. Nothing is
// drawn, so there is nothing for them to change.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {}

    public void setCompassEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setMapToolbarEnabled(boolean enabled) {}

    public void setIndoorLevelPickerEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setAllGesturesEnabled(boolean enabled) {}
}
