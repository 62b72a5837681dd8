// Stand-in for Google Play services maps: the served play-services-maps (17.0.0, 18.0.0) works through
// the Google Play services app of a device, without which its map never calls back; see MapView.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Ignored in this stub.
     */
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
