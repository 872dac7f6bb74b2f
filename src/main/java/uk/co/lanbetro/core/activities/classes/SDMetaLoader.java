/*
 * Reads metadata JSON files from a bundle directory on storage. A single private reader maps the
 * file and decodes it as text. The public methods either return that text or parse it. When the
 * file is missing or not valid JSON, the parsing methods fall back to an empty JSON object or
 * array instead of null.
 */
package uk.co.lanbetro.core.activities.classes;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDMetaLoader {

    /**
     * Returns null on any failure, including a missing file; text is decoded with the platform
     * default charset.
     */
    private static String loadMetadataString(String base_path, String file_name) {
        try {
            File file = new File(base_path, file_name);
            FileInputStream fis = new FileInputStream(file);
            try {
                FileChannel fc = fis.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                return Charset.defaultCharset().decode(bb).toString();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the raw text, or null if it cannot be read; no parsing is done.
     */
    public static String loadBundledMeta(String base_path) {
        return loadMetadataString(base_path, "bundled_metadata.json");
    }

    public static JSONObject load(String base_path) {
        String j = loadMetadataString(base_path, "metadata.json");

        if (j == null) {
            return new JSONObject();
        }

        try {
            return new JSONObject(j);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONObject load(File base_path) {
        return load(base_path.getAbsolutePath());
    }

    public static String loadString(File base_path) { return loadMetadataString(base_path.getAbsolutePath(), "metadata.json"); }

    public static JSONArray loadArray(File base_path) {
        return loadArray(base_path.getAbsolutePath());
    }

    /**
     * A metadata.json whose top level is an object rather than an array fails to parse here and
     * gives an empty array.
     */
    public static JSONArray loadArray(String base_path) {
        String j = loadMetadataString(base_path, "metadata.json");

        if (j == null) {
            return new JSONArray();
        }

        try {
            return new JSONArray(j);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
