/*
 * Declares a store of bundle version ids and a last-modified date that callers load, query and
 * save to decide which bundles need updating.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;

public interface BundleRegistry {
    void load();
    boolean isBundleNew(String id);
    void registerBundle(String id, String versionId);
    boolean isUpdateRequired(Date lastModified);
    boolean isFirstUpdateRequired();
    boolean hasBundleChanged(String id, String versionId);
    void updateLastModifiedDate(Date date);
    void clear();
    void save();
}
