/*
 * Abstracts storage of bundle files behind paths that implementations resolve against getBasePath.
 * BundleFileManager backs it with the local filesystem, and ContentDownloader and BundleWriter use
 * it to check, write and list files.
 */
package uk.co.lanbetro.core.cms;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public interface FileManager
{
    boolean existsAtPath(String path);
    Date lastModifiedAtPath(String path);
    long sizeAtPath(String path);
    void createDirectory(String path);
    void writeToFile(JSONObject jsonObject, String path);
    void writeToFile(String string, String path);
    void writeToFile(byte[] data, String path);
    File fileFromRelativePath(String path);
    String writeToAbsolutePath(byte[] data, String path);
    String[] contentsOfPath(String path);
    void deletePath(String path);

    String getBasePath();
}
