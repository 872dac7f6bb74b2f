/*
 * Holds written data in a map from path to bytes instead of touching disk. Only the write methods
 * use that map. The directory, listing, deletion and query methods return fixed empty, zero, false
 * or null values and never read it, so existsAtPath stays false even after a write.
 */
package uk.co.lanbetro.core.cms;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A mock FileManager used for unit tests.
 */
public class MockFileManager implements FileManager
{
    /**
     * Relative and absolute paths share this one map as keys, and writing the same path again
     * replaces the earlier bytes.
     */
    private HashMap<String, byte[]> mStorage;

    public MockFileManager()
    {
        mStorage = new HashMap<String, byte[]>();
    }

    @Override
    public void createDirectory(String relativePath)
    {

    }

    @Override
    public void writeToFile(JSONObject jsonObject, String relativePath)
    {
        try
        {
            // JSON and string writes are stored as their UTF-8 encoding. Every Java runtime must
            // support UTF-8, so the catch is not reached in practice.
            byte[] data = jsonObject.toString().getBytes("utf-8");
            mStorage.put(relativePath, data);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToFile(String stringToWrite, String relativePath)
    {
        try
        {
            byte[] data = stringToWrite.getBytes("utf-8");
            mStorage.put(relativePath, data);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToFile(byte[] data, String relativePath)
    {
        mStorage.put(relativePath, data);
    }

    @Override
    public String writeToAbsolutePath(byte[] data, String absolutePath)
    {
        mStorage.put(absolutePath, data);
        return "";
    }

    @Override
    public String[] contentsOfPath(String relativePath)
    {
        return new String[0];
    }

    @Override
    public void deletePath(String relativePath)
    {

    }

    @Override
    public Date lastModifiedAtPath(String relativePath)
    {
        return null;
    }

    @Override
    public long sizeAtPath(String relativePath)
    {
        return 0;
    }

    @Override
    public File fileFromRelativePath(String relativePath)
    {
        return null;
    }

    @Override
    public String getBasePath()
    {
        return null;
    }

    @Override
    public boolean existsAtPath(String relativePath)
    {
        return false;
    }
}
