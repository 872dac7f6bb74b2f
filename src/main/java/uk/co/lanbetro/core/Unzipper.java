/*
 * Extracts a zip from either a raw resource or a file into the storage folder that StorageManager
 * gives for the context. Both public methods only open a stream and pass it to the private
 * routine, which does all the writing. An IOException is only logged, so the caller learns
 * nothing, and entries written before the failure stay on disk.
 */
package uk.co.lanbetro.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import trikita.log.Log;

import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Unpacks content zips (the bundled raw resource or a downloaded expansion file) into the
 * content storage folder, StorageManager.getDir().
 */
public class Unzipper {

    public static final String TAG = "Unzipper";

    public void unzip(Context context, int rawResourceId) {
        try {
            InputStream inputStream = context.getResources().openRawResource(rawResourceId);
            unzip(inputStream, StorageManager.INSTANCE.getDir(context));
        } catch (IOException e) {
            Log.e(TAG, "Could not unzip raw resource " + rawResourceId, e);
        }
    }

    public void unzip(Context context, File zipFile) {
        try {
            unzip(new FileInputStream(zipFile), StorageManager.INSTANCE.getDir(context));
        } catch (IOException e) {
            Log.e(TAG, "Could not unzip " + zipFile, e);
        }
    }

    /**
     * Writes every entry under destination, creating parent folders as needed. Entries that
     * would land outside destination are skipped.
     */
    private void unzip(InputStream inputStream, File destination) throws IOException {
        // The trailing separator makes the prefix test match whole folder names; with destination
        // /data/content, an entry resolving to /data/content2/a would otherwise pass.
        String destinationPath = destination.getCanonicalPath() + File.separator;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                // Canonical paths resolve ".." parts, so an entry named "../x" becomes /data/x,
                // fails the prefix test and is skipped.
                if (!file.getCanonicalPath().startsWith(destinationPath)) {
                    Log.w(TAG, "Skipping entry outside the destination: " + entry.getName());
                    continue;
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }

                File parent = file.getParentFile();
                // A zip may hold a file without a separate entry for its folder, so the parent is
                // made before the file is opened.
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }

                OutputStream outputStream = new FileOutputStream(file);
                try {
                    int count;
                    // read gives -1 at the end of the current entry, which ends the loop.
                    while ((count = zipInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, count);
                    }
                } finally {
                    outputStream.close();
                }
                zipInputStream.closeEntry();
            }
        } finally {
            // Closing the zip stream also closes the resource or file stream passed in.
            zipInputStream.close();
        }
    }
}
