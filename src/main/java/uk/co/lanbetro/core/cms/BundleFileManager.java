/*
 * Implements FileManager on the local filesystem, resolving paths against the base directory given
 * at construction. The existence, date, size, directory, listing and delete calls always resolve
 * under that base. The writeToFile overloads and fileFromRelativePath treat a path starting with a
 * slash as absolute.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BundleFileManager implements FileManager {

    private final Context mContext;
    private final String mBasePath;


    public BundleFileManager(Context context, String basePath) {
        mBasePath = basePath;
        // Keeps the application context, so this object doesn't hold on to a shorter-lived context
        // such as an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean existsAtPath(String path) {
        File f = new File(mBasePath, path);
        return f.exists();
    }

    @Override
    public Date lastModifiedAtPath(String path) {
        File f = new File(mBasePath, path);
        if (f.exists()) {
            return new Date(f.lastModified());
        }
        // A missing path gives null here and 0 from sizeAtPath, so an empty file and a missing one
        // report the same size.
        return null;
    }

    @Override
    public long sizeAtPath(String path) {
        File f = new File(mBasePath, path);
        if (f.exists()) {
            return f.length();
        }
        return 0L;
    }

    @Override
    public void createDirectory(String path) {
        File f = new File(mBasePath, path);
        // mkdirs also creates missing parent directories; its boolean result is not checked.
        f.mkdirs();
    }

    @Override
    public void writeToFile(JSONObject jsonObject, String path) {
        writeToFile(jsonObject.toString(), path);
    }

    @Override
    public void writeToFile(String string, String path) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        writeToFile(string.getBytes(), path);
    }

    @Override
    public File fileFromRelativePath(String path) {
        if (!path.startsWith("/")) {
            return new File(mBasePath, path);
        }

        return new File(path);

    }

    /**
     * A path starting with "/" is used as-is, otherwise it resolves under the base path. Write
     * failures are swallowed, so callers get no signal; the stream is closed either way.
     */
    @Override
    public void writeToFile(byte[] data, String path) {
        File f;
        if (!path.startsWith("/")) {
            f = new File(mBasePath, path);
        } else {
            f = new File(path);
        }
        try (FileOutputStream outputStream = new FileOutputStream(f)) {
            outputStream.write(data);

        } catch (IOException ignored) {
        }
    }

    @Override
    public String writeToAbsolutePath(byte[] data, String path) {
        File f;
        f = new File(path);
        try (FileOutputStream outputStream = new FileOutputStream(f)) {
            outputStream.write(data);

        } catch (IOException ignored) {
        }
        // The absolute path is returned even when the write failed.
        return f.getAbsolutePath();
    }

    @Override
    public String[] contentsOfPath(String path) {
        File directory = new File(mBasePath, path);
        List<String> entries = new ArrayList<>();
        // list() is null when the path isn't a readable directory, which gives an empty array.
        // Each entry keeps the given prefix, so images plus a.png gives images/a.png, which can be
        // passed back to this class as a path.
        if ((directory.list()) != null) {
            for (String s : directory.list()) {
                entries.add(String.format("%s/%s", path, s));
            }
        }

        return entries.toArray(new String[0]);
    }

    @Override
    public void deletePath(String path) {
        File fileOrDirectory = new File(mBasePath, path);
        delete(fileOrDirectory);
    }

    private void delete(File file) {
        // Children are deleted first because File.delete removes only empty directories; failures
        // are ignored.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public String getBasePath() {
        return mBasePath;
    }
}
