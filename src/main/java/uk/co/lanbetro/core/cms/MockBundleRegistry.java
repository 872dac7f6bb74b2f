/*
 * Keeps bundle versions and a last-modified date in memory only, so load and save do nothing and
 * the state lasts as long as the object. Unlike the preferences-backed registry, keys are the raw
 * bundle ids with no language suffix.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A mock implementation of the BundleRegistry interface for use in unit tests.
 */
public class MockBundleRegistry implements BundleRegistry
{
    private Map<String, String> mRegistry;
    private Date                mLastModifiedDate;

    public MockBundleRegistry()
    {
        mRegistry = new HashMap<String, String>();
    }

    @Override
    public void load()
    {
        // No-op
    }

    @Override
    public void save()
    {
        // No-op
    }

    @Override
    public void clear()
    {
        mRegistry.clear();
    }

    @Override
    public void registerBundle(String bundleId, String versionNumber)
    {
        mRegistry.put(bundleId, versionNumber);
    }

    @Override
    public boolean hasBundleChanged(String bundleId, String versionNumber)
    {
        // An unregistered id counts as changed, and so does any differing version string.
        String registryVersion = mRegistry.get(bundleId);
        if (registryVersion == null)
        {
            return true;
        }

        return !registryVersion.equals(versionNumber);
    }

    @Override
    public void updateLastModifiedDate(Date lastModifiedDate)
    {
        mLastModifiedDate = lastModifiedDate;
    }

    @Override
    public boolean isUpdateRequired(Date lastModifiedDate)
    {
        // The check uses equals, so an older date counts as needing an update just as a newer one
        // does. A null stored date always needs one.
        if (mLastModifiedDate == null || !mLastModifiedDate.equals(lastModifiedDate))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBundleNew(String bundleId)
    {
        return false;
    }

    @Override
    public boolean isFirstUpdateRequired() {
        return false;
    }

}
