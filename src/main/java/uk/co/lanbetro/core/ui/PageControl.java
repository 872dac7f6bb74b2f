/*
 * A horizontal row of dot indicators for paged content. setNumberOfPages builds the dots and
 * selects the first one, and setCurrentPage recolours them. Set both colours first, because the
 * dots are only tinted when a page is set; unset colours stay 0.
 */
package uk.co.lanbetro.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.theme.Theme;

public class PageControl extends LinearLayout {
    private List<ImageView> mPageIndicators;

    private int mSelectedPageColor;
    private int mUnselectedPageColour;

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Replaces every existing child with one 10dp square dot per page, each with 5dp side margins.
     * A count of zero or less leaves the row empty.
     */
    public void setNumberOfPages(int numberOfPages) {
        removeAllViews();

        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < numberOfPages; ++i) {
            ImageView image = new ImageView(getContext(), null);
            image.setImageResource(R.drawable.page_indicator);

            Theme theme = Theme.getInstance();
            int dimen = theme.dpToPixels(getContext(), 10);
            LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(dimen, dimen);
            int margin = theme.dpToPixels(getContext(), 5);
            params.setMargins(margin, 0, margin, 0);
            image.setLayoutParams(params);

            addView(image);
            images.add(image);
        }

        mPageIndicators = images;
        // Tints the fresh dots so none keeps the untinted drawable.
        setCurrentPage(0);
    }

    public void setCurrentPage(int page) {
        // The list is null until setNumberOfPages has run.
        if (mPageIndicators == null) {
            return;
        }

        for (int i = 0; i < mPageIndicators.size(); ++i) {
            ImageView image = mPageIndicators.get(i);

            // A page outside 0 to size-1 matches no dot, so every dot gets the unselected colour.
            if (i == page) {
                image.setColorFilter(mSelectedPageColor);
            } else {
                image.setColorFilter(mUnselectedPageColour);
            }
        }
    }

    /**
     * Only stores the colour; call setCurrentPage to repaint.
     */
    public void setSelectedPageColor(int selectedPageColor) {
        mSelectedPageColor = selectedPageColor;
    }

    public void setUnselectedPageColor(int unselectedPageColour) {
        mUnselectedPageColour = unselectedPageColour;
    }
}
