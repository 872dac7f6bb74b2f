/*
 * Orders badge groups by their label, which is the group name, using case-sensitive String
 * comparison.
 */
package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

public class BadgeComparator implements Comparator<BadgeGroup>
{
    @Override
    public int compare(BadgeGroup badge1, BadgeGroup badge2)
    {
        return badge1.getLabel().compareTo(badge2.getLabel());
    }
}
