/*
 * Reads text either from a file on disk or from the app's bundled assets, and lists the asset
 * root. Disk reads return null on any error. Asset reads return null only for a null context, and
 * an empty string when the asset cannot be read.
 */
package uk.co.lanbetro.core.activities.classes;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import trikita.log.Log;

public class GenericFileLoader {

	static private AssetManager am;

    public static String load(String base_path, String page_path) {
        try {
            File file = new File(base_path, page_path);
            FileInputStream fis = new FileInputStream(file);
            try {
                FileChannel fc = fis.getChannel();
                // The whole file is memory-mapped and decoded with the platform default charset;
                // any failure, such as a missing file, yields null.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                return Charset.defaultCharset().decode(bb).toString();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String loadFromAssets(String base_path, String filename, Context c) {
        if (c == null) {
            Log.e("FileLoader:AssetManager", "Context was null");
            return null;
        }
        am = c.getAssets();

        try {
            // The asset path is base_path and filename joined directly, so base_path must carry
            // its own trailing slash.
            InputStream is = am.open(base_path + filename, AssetManager.ACCESS_BUFFER);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return new String();
        }
    }

    public static String[] listAssets(Context c) {
        if (c == null) {
            Log.e("FileLoader:AssetManager", "Context was null");
            return null;
        }
        am = c.getAssets();

        try {
            // An empty path lists the top level of the assets folder; on error an empty array is
            // returned.
            return am.list(new String());
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
    }
}
