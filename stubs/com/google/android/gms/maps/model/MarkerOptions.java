// Stand-in for Google Play services maps: the served play-services-maps (17.0.0, 18.0.0) works through
// the Google Play services app of a device, without which its map never calls back; see maps/MapView.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
