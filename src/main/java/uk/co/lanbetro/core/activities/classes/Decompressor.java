/*
 * Extracts a zip archive into a destination root directory and creates that root when constructed.
 * unzip reads each entry in turn and skips any whose resolved path would leave the root. It
 * creates directories for directory entries and copies file entries in 1 KB chunks.
 */
package uk.co.lanbetro.core.activities.classes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import trikita.log.Log;

public class  Decompressor {
    private String _sourceFile;
    private String _destRoot;

    public Decompressor(String zippedFile, String rootPath) {
        _sourceFile = zippedFile;
        // Paths are built by plain concatenation, so rootPath must end with a separator for
        // entries to land inside it.
        _destRoot = rootPath;

        checkFileLocation("");
    }

    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(_sourceFile))) {
            ZipEntry ze = null;
            // Any exception stops extraction and is only logged, so the root can be left partly
            // extracted; the open streams are closed either way.
            while ((ze = zin.getNextEntry()) != null) {
                Log.i("Decompress", "Unzipping " + ze.getName());

                // skip entries that would be written outside the destination
                if (!isInsideDestination(ze.getName())) {
                    continue;
                }

                if (ze.isDirectory()) {
                    checkFileLocation(ze.getName());
                } else {
                    try (FileOutputStream fout = new FileOutputStream(_destRoot + ze.getName())) {
                        byte b[] = new byte[1024];
                        int n = 0;
                        while ((n = zin.read(b)) > 0) {
                            fout.write(b, 0, n);
                        }
                    }

                    zin.closeEntry();
                }
            }
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }   
    }

    /**
     * Compares canonical paths: for root /d/, an entry ../x resolves to /x, which does not start
     * with /d/, so it is rejected; the trailing separator also stops a sibling such as /dx from
     * matching.
     */
    private boolean isInsideDestination(String name) throws IOException {
        String destPath = new File(_destRoot).getCanonicalPath() + File.separator;
        return new File(_destRoot + name).getCanonicalPath().startsWith(destPath);
    }
    
    private void checkFileLocation(String loc) {
        File f = new File(_destRoot + loc);
        
        // mkdirs also creates any missing parent directories.
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
