// Stand-in for Google Play services maps' BitmapDescriptor: the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Stand-in only: the bitmap given to the factory, so a test can look at a marker's icon. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
