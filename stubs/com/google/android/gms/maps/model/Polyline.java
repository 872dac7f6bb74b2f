// Stand-in for Google Play services maps' Polyline: a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;

    /** Made by GoogleMap.addPolyline from a copy of the options' points. */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
