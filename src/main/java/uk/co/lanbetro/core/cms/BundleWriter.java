/*
 * Base for writers that store bundle data through a shared FileManager, giving subclasses a target
 * language, folder names, and helpers for directories and JSON lists.
 */
package uk.co.lanbetro.core.cms;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BundleWriter {
    /**
     * Public and null until a caller sets it; BadgeBundleWriter builds its output path from it.
     */
    public String language = null;
    private final FileManager mFileManager;

    public BundleWriter(FileManager fileManager) {
        mFileManager = fileManager;
    }


    public enum PathType {

        Base(""),
        EnBase("en"),
        Contents("contents"),
        Audio("audio"),
        Images("images"),
        Video("video"),
        Documents("documents");

        private String mFolder;

        PathType(String folder) {
            mFolder = folder;
        }

        public String getFolder() {
            return mFolder;
        }

    }

    /**
     * Copies the strings in order into a new JSONArray and puts it under key, replacing any value
     * already there; a JSONException is only printed.
     */
    protected void addListToMetadata(List<String> metadata, String key, JSONObject jsonObject) {
        JSONArray jSon = new JSONArray();
        for (String item : metadata) {
            jSon.put(item);
        }
        try {
            jsonObject.put(key, jSon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void createDirectoryIfNeededAtPath(String path) {
        // existsAtPath is also true for a plain file, and in that case no directory is created.
        if (!mFileManager.existsAtPath(path)) {
            mFileManager.createDirectory(path);
        }
    }

    /**
     * The folder that holds this writer's bundles; the root itself unless a subclass names one.
     */
    public String getBundlesRootPath() {
        return PathType.Base.getFolder();
    }

    public FileManager getFileManager() {
        return mFileManager;
    }
}
