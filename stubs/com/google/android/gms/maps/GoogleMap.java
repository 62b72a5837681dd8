// Stand-in for Google Play services maps: the served play-services-maps (17.0.0, 18.0.0) works through
// the Google Play services app of a device, without which its map never calls back; see MapView. Holds the camera target
// and the markers; a tap on the view reaches the map click listener with the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMinZoomPreference(float zoom) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        // Reports the camera target for any tap; the real map reports the tapped point.
        view.setOnClickListener(listener == null ? null : v -> listener.onMapClick(cameraTarget));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
