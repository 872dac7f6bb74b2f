// Stand-in for Google Play services maps' Marker: a pin kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker from the options it is given. */
    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Stand-in only: the icon it was given, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
