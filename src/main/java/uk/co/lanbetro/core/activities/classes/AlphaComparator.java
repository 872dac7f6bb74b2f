/*
 * Orders page bundles alphabetically by title, using case-sensitive String comparison.
 */
package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

public class AlphaComparator implements Comparator<PageBundle> {

    @Override
    public int compare(PageBundle lhs, PageBundle rhs) {
        // A null bundle or null title on either side counts as equal, so compare never
        // dereferences them.
        if ((lhs == null)||(rhs == null)||(lhs.getTitle() == null) || (rhs.getTitle() == null)) {
            return 0;
        }
        return lhs.getTitle().compareTo(rhs.getTitle());
    }
}
