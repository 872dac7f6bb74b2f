/*
 * An image button that fills the width it is offered and picks its height to keep its bitmap's
 * aspect ratio.
 */
package uk.co.lanbetro.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

public class FullWidthImageButton extends AppCompatImageButton {
    public FullWidthImageButton(Context context) {
        super(context);
    }

    public FullWidthImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is used whatever its mode. The drawable must be a BitmapDrawable for the
        // cast below. For example, a width of 1080 and a 540x300 bitmap give a scale of 2.0 and a
        // height of 600. The int cast truncates any fraction.
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
        Bitmap bmimg = bd.getBitmap();
        float scale = (float) desiredWidth / bmimg.getWidth();
        float desiredHeight = bmimg.getHeight() * scale;

        setMeasuredDimension(desiredWidth, (int)desiredHeight);
    }
}
