/*
 * Orders page bundles by ascending route order number; a null on either side compares as equal.
 */
package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

public class RouteOrderComparator implements Comparator<PageBundle> {

    @Override
    public int compare(PageBundle lhs, PageBundle rhs) {
        if ((lhs == null)||(rhs == null)) {
            return 0;
        }
        return Integer.compare(lhs.getOrder(), rhs.getOrder());
    }
}
