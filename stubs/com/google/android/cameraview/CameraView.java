// Stand-in for the cameraview fork's CameraView (com.google.android.cameraview), written for this
// project's callers. There is no camera here: the view is a plain black preview area that can be
// placed in XML. start() "opens" the camera and reports it opened and its capture session started;
// takePicture() delivers a JPEG of a blank (black) frame.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    /** Size of the blank frame a picture is taken of, as a landscape 4:3 sensor gives. */
    private static final int PICTURE_WIDTH = 640;
    private static final int PICTURE_HEIGHT = 480;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCaptureSessionStarted(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private boolean opened;
    private boolean autoFocus = true;
    private boolean disableCamera2;
    private int facing = FACING_BACK;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Only stored, since there is no camera to focus; in the library this sets the camera's focus
     * mode.
     */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Chooses the older camera API over Camera2; there is no camera either way here.
     */
    public void setDisableCamera2(boolean disableCamera2) {
        this.disableCamera2 = disableCamera2;
    }

    public void start() {
        opened = true;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onCameraOpened(this);
        }
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onCaptureSessionStarted(this);
        }
    }

    public void stop() {
        opened = false;
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * Delivers the picture to the callbacks on the main thread. Does nothing while the camera is
     * not open.
     */
    public void takePicture() {
        if (!opened) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        final byte[] data = jpeg.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<Callback>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }
}
