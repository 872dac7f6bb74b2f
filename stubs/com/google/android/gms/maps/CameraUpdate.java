// Stand-in for Google Play services maps' CameraUpdate: where the camera is asked to go, either a
// point with a zoom level or a box to fit with some padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** Stand-in only: the point to centre on, or null when the update fits bounds. */
    public LatLng getTarget() {
        return mTarget;
    }

    /** Stand-in only: the zoom level that goes with the target. */
    public float getZoom() {
        return mZoom;
    }

    /** Stand-in only: the box to fit, or null when the update centres on a point. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getPadding() {
        return mPadding;
    }
}
