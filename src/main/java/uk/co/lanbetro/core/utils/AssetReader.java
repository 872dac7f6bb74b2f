package uk.co.lanbetro.core.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class AssetReader {

    /**
     * Returns null when the asset cannot be read; bytes are decoded as UTF-8, so other encodings
     * come out garbled rather than failing.
     */
    public static String readFileAsString(Context context,
                                          String filePath) {
        byte[] bytes = readFileAsBytes( context, filePath );
        if( bytes != null ) {
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Do nothing, but we'll drop through to the return null below
            }
        }
        return null;
    }

    public static byte[] readFileAsBytes( Context context,
                                          String filePath ) {
        // Any IOException from open, available or read yields null; the stream is closed either
        // way.
        try (InputStream is = context.getAssets().open(filePath)) {
            // The buffer is sized from available() and read until it is full.
            int size = is.available();
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);

            return buffer;
        } catch (IOException e) {
            // Eat the exception.
        }

        return null;
    }

    /**
     * Streams the asset into the given file in 1 KB chunks; true only if open, every write, the
     * copy loop and closing the output finished without an IOException.
     */
    public static boolean copyAssetToFile(Context context, String filePath, File file) {
        InputStream in = null;
        OutputStream out = null;

        try {
         AssetManager assetManager = context.getAssets();

            in = assetManager.open(filePath);
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            // Closed here so that a failure while flushing on close returns false.
            out.close();
        }
        catch(IOException ioe) {
            return false;
        }
        finally {
            // Close errors here are swallowed; the output was already closed above on success.
            try {
                if( in != null ) {
                    in.close();
                }
                if( out != null ) {
                    out.close();
                }
            }
            catch( IOException ioe ) {
            }
        }

        return true;
    }
}
