// Stand-in for Google Play services maps' GoogleMap. No map is drawn here: it keeps the markers,
// polylines and camera it is given, so a test can read them, and reports a marker click to the
// listener when one is performed.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraUpdate mCamera;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    /**
     * Sets the camera at once, just as moveCamera does; the library animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** Removes every marker and polyline; the camera stays where it is. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** Stand-in only: the polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** Stand-in only: the last camera update moved or animated to, or null. */
    public CameraUpdate getCameraUpdate() {
        return mCamera;
    }

    /**
     * Stand-in only: a tap on the marker, as the map reports it. Returns the listener's answer,
     * or false when no listener is set.
     */
    public boolean performMarkerClick(Marker marker) {
        return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
    }
}
