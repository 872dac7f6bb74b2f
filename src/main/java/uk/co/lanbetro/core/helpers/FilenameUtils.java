/*
 * Strips the last extension from the final name in a path, keeping the directory part.
 */
package uk.co.lanbetro.core.helpers;

import java.io.File;

public class FilenameUtils {

    public static String removeExtention(String path) {

        File tempFile = new File(path);

        if (tempFile.isDirectory())
            return path;

        String filename = tempFile.getName();

        int dotPosition = filename.lastIndexOf('.');

        // A position of -1 (no dot) or 0 (a leading-dot name such as ".profile") keeps the path
        // unchanged.
        if (dotPosition <= 0)
            return path;

        return new File(tempFile.getParent(), filename.substring(0, dotPosition)).getPath();

    }

}
