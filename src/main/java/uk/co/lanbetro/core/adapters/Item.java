package uk.co.lanbetro.core.adapters;

/**
 * Item - interface representing an entry in the MenuEntryAdapter list
 *
 */
public interface Item
{
    /**
     * Checked first; a true value means the item is cast to SectionItem.
     */
    boolean isSection();

    /**
     * Checked when isSection is false; a true value means the item is cast to TitleItem.
     */
    boolean isSpecialTitle();
}
