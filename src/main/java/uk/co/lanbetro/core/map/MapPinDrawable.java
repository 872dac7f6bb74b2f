/*
 * Draws a waypoint marker for a map: a pin bitmap, decoded from a drawable resource or supplied
 * directly, plus a title in the theme's waypoint font, colour and size. Both constructors read the
 * same theme values and build one Paint that draw reuses for the bitmap and for the text. The
 * bounding rect is sized to the bitmap in pixels and also gives the intrinsic size. The
 * pinOnOSMMap flag picks one of two layouts in draw: the pin shifted down by half its height with
 * the title at the rect's bottom edge, or the pin at the origin with the title placed by a dp
 * offset from its centre.
 */
package uk.co.lanbetro.core.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import uk.co.lanbetro.core.theme.Theme;

public class MapPinDrawable extends Drawable {

    private final DisplayMetrics mDisplayMetrics;
    private final int mTextSize;
    private final int mTextColor;
    private final int mTextOffsetX;
    private final int mTextOffsetY;
    private final Typeface mTextTypeface;
    private final Paint mPaint;
    private final Bitmap mPinBitmap;
    private final RectF mRect;
    private final String mText;
    private final boolean mPinOnOSMMap;

    public MapPinDrawable(Context context, int pinId, String text, boolean pinOnOSMMap) {
        // Set fields
        mText = text;
        mTextSize = Theme.getInstance().getFontSizeDp(context, "modules.map.waypoint_font");
        mTextColor = Theme.getInstance().getColor("modules.map.waypoint_font_color");
        mTextTypeface = Theme.getInstance().getTypeface(context, "modules.map.waypoint_font");
        // The theme list must hold at least two integers: index 0 is the horizontal title offset
        // and index 1 the vertical one, both in dp and converted to pixels only at draw time.
        mTextOffsetX = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(0);
        mTextOffsetY = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(1);
        mPinOnOSMMap = pinOnOSMMap;

        // Setup paint to be drawn with
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        // Kept so draw can convert the dp text offsets using the screen density.
        mDisplayMetrics = context.getResources().getDisplayMetrics();

        // Create bitmap and its bounding rect
        mPinBitmap = BitmapFactory.decodeResource(context.getResources(), pinId);
        // The rect starts at 0,0 with the bitmap's pixel size, so centerX is half the width and
        // centerY half the height; for a 40x60 bitmap these are 20 and 30.
        mRect = new RectF(0, 0, mPinBitmap.getWidth(), mPinBitmap.getHeight());
    }

    /**
     * Same setup as the resource constructor, but the caller's bitmap is used as given instead of
     * being decoded, and its size sets the rect.
     */
    public MapPinDrawable(Context context, Bitmap bitmap, String text, boolean pinOnOSMMap) {
        mText = text;
        mTextSize = Theme.getInstance().getFontSizeDp(context, "modules.map.waypoint_font");
        mTextColor = Theme.getInstance().getColor("modules.map.waypoint_font_color");
        mTextTypeface = Theme.getInstance().getTypeface(context, "modules.map.waypoint_font");
        mTextOffsetX = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(0);
        mTextOffsetY = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(1);
        mPinOnOSMMap = pinOnOSMMap;

        // Setup paint to be drawn with
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        mDisplayMetrics = context.getResources().getDisplayMetrics();

        // Use the given bitmap and its bounding rect
        mPinBitmap = bitmap;
        mRect = new RectF(0, 0, mPinBitmap.getWidth(), mPinBitmap.getHeight());
    }

    /**
     * Text settings are applied on every call because the same Paint also draws the bitmap; CENTER
     * alignment makes the text x coordinate the middle of the title. Alpha and colour filter set
     * through the setters below apply to both the pin and the title.
     */
    @Override
    public void draw(Canvas canvas) {
        // Setup text paint
        mPaint.setColor(mTextColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mTextSize);
        mPaint.setTypeface(mTextTypeface);

        // On this layout a 40x60 bitmap has its top-left at (0, 30) and the title baseline is
        // centred at (20, 60), the rect's bottom edge; the title is drawn here even when it is
        // empty.
        if (mPinOnOSMMap) {
            // Draw the map pin
            canvas.drawBitmap(mPinBitmap, mRect.centerX() - mRect.width() / 2, mRect.centerY(), mPaint);

            // Draw waypoint title
            canvas.drawText(mText, mRect.centerX(), mRect.centerY() + mRect.height() / 2, mPaint);
        } else {
            // Draw the map pin
            canvas.drawBitmap(mPinBitmap, mRect.centerX() - mRect.width() / 2, mRect.centerY() - mRect.height() / 2, mPaint);

            // Draw waypoint title if any
            if (!mText.equals("")) {
                // With a theme offset of (5, 10) dp on a density of 2, a 40x60 pin drawn at the
                // origin gets its title baseline centred at (20 + 10, 30 + 20).
                float offsetX = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, mTextOffsetX, mDisplayMetrics);
                float offsetY = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, mTextOffsetY, mDisplayMetrics);
                canvas.drawText(mText, mRect.centerX() + offsetX, mRect.centerY() + offsetY, mPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's pixel size and does not include the title text.
        return (int) mRect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mRect.height();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
