// Stand-in for Google Play services maps: the served play-services-maps (17.0.0, 18.0.0) works through
// the Google Play services app of a device, without which its map never calls back; see maps/MapView.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }
}
