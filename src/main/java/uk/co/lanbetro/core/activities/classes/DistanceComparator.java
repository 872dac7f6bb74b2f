/*
 * Orders page bundles by distance from a base location fixed at construction, nearest first.
 */
package uk.co.lanbetro.core.activities.classes;

import android.location.Location;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

public class DistanceComparator implements Comparator<PageBundle> {
    private Location mBaseLocation;

    public DistanceComparator(Location base) {
        mBaseLocation = base;
    }

    @Override
    public int compare(PageBundle lhs, PageBundle rhs) {
        // Equal distances compare as 0, so only strictly nearer bundles move ahead.
        if (lhs.getDistanceFrom(mBaseLocation) > rhs.getDistanceFrom(mBaseLocation)) {
            return 1;
        } else if (lhs.getDistanceFrom(mBaseLocation) < rhs.getDistanceFrom(mBaseLocation)) {
            return -1;
        }
        else {
            return 0;
        }
    }
}
