// Stand-in for felipecsl's GifImageView (com.felipecsl.gifimageview.library), written for this
// project's callers: an ImageView that shows the frames of the GIF given to setBytes, one after
// another at the GIF's own frame delays, between startAnimation and stopAnimation, looping.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GifImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Bitmap> frames = new ArrayList<Bitmap>();
    private List<Integer> delaysMs = new ArrayList<Integer>();
    private int frameIndex;
    private boolean animating;

    private final Runnable showNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!animating || frames.isEmpty()) {
                return;
            }
            frameIndex = (frameIndex + 1) % frames.size();
            showFrame();
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes the GIF and shows its first frame. Data that is not a GIF shows nothing.
     */
    public void setBytes(byte[] bytes) {
        handler.removeCallbacks(showNextFrame);
        frames = new ArrayList<Bitmap>();
        delaysMs = new ArrayList<Integer>();
        for (GifFrameDecoder.Frame frame : GifFrameDecoder.decode(bytes)) {
            frames.add(Bitmap.createBitmap(frame.pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888));
            delaysMs.add(frame.delayMs);
        }
        frameIndex = 0;
        if (frames.isEmpty()) {
            setImageBitmap(null);
        } else {
            showFrame();
        }
    }

    public void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        scheduleNextFrame();
    }

    public void stopAnimation() {
        animating = false;
        handler.removeCallbacks(showNextFrame);
    }

    private void showFrame() {
        setImageBitmap(frames.get(frameIndex));
        scheduleNextFrame();
    }

    private void scheduleNextFrame() {
        handler.removeCallbacks(showNextFrame);
        if (animating && frames.size() > 1) {
            handler.postDelayed(showNextFrame, delaysMs.get(frameIndex));
        }
    }
}
