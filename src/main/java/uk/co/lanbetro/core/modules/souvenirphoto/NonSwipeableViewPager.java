/*
 * Gates both touch entry points on one flag. With swiping off, onInterceptTouchEvent returns false
 * so child views keep their touches, and onTouchEvent returns false so drags never scroll the
 * pager.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose touch paging can be switched off; pages can still be changed from code.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves as a plain ViewPager until setSwipingEnabled(false) is
     * called.
     */
    private boolean mSwipingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        mSwipingEnabled = swipingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipingEnabled && super.onTouchEvent(event);
    }
}
