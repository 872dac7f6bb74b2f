/*
 * A fixed heading row: isSection is always true and isSpecialTitle always false, so only the title
 * differs between instances.
 */
package uk.co.lanbetro.core.adapters;

/**
 * A section heading row in the MenuEntryAdapter list.
 */
public class SectionItem implements Item {

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isSpecialTitle() {
        return false;
    }
}
