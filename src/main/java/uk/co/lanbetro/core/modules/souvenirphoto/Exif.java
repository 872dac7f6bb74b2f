package uk.co.lanbetro.core.modules.souvenirphoto;

import android.media.ExifInterface;

/**
 * Reads the orientation tag from the EXIF block of a JPEG.
 */
public class Exif {

    /**
     * This is the EXIF/TIFF tag number for orientation.
     */
    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * Returns the rotation in degrees (0, 90, 180 or 270) that the JPEG's EXIF orientation tag
     * asks for, or -1 when the data holds no orientation tag.
     */
    public static int getOrientation(byte[] jpeg) {
        // A JPEG starts with the SOI marker.
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return -1;
        }

        int offset = 2;
        // Each pass needs four bytes: the 0xFF prefix, the marker and the two-byte segment length.
        while (offset + 4 <= jpeg.length) {
            if ((jpeg[offset] & 0xFF) != 0xFF) {
                return -1;
            }
            int marker = jpeg[offset + 1] & 0xFF;
            // Fill bytes before a marker.
            if (marker == 0xFF) {
                offset++;
                continue;
            }
            offset += 2;

            // Metadata comes before the image data (SOS) or the end of the image (EOI).
            if (marker == 0xDA || marker == 0xD9) {
                return -1;
            }

            // The segment length counts its own two bytes.
            int length = read(jpeg, offset, 2, false);
            // A length shorter than its own field, or one running past the data, ends parsing.
            if (length < 2 || offset + length > jpeg.length) {
                return -1;
            }

            // APP1 holding "Exif\0\0" followed by a TIFF block.
            if (marker == 0xE1 && length >= 8
                    && read(jpeg, offset + 2, 4, false) == 0x45786966
                    && read(jpeg, offset + 6, 2, false) == 0) {
                // Skips the 2-byte length and the 6-byte "Exif\0\0" header. For example, a segment
                // length of 100 leaves a 92-byte TIFF block.
                return orientationFromTiff(jpeg, offset + 8, length - 8);
            }

            offset += length;
        }

        return -1;
    }

    private static int orientationFromTiff(byte[] jpeg, int start, int length) {
        if (length < 8) {
            return -1;
        }

        // "II" is little-endian (Intel), "MM" big-endian (Motorola).
        int byteOrder = read(jpeg, start, 2, false);
        boolean littleEndian;
        if (byteOrder == 0x4949) {
            littleEndian = true;
        } else if (byteOrder == 0x4D4D) {
            littleEndian = false;
        } else {
            return -1;
        }

        // 42 is the TIFF magic number, read in the byte order just found.
        if (read(jpeg, start + 2, 2, littleEndian) != 42) {
            return -1;
        }

        // The first IFD's offset is relative to the start of the TIFF block.
        int ifdOffset = read(jpeg, start + 4, 4, littleEndian);
        // Offsets below 8 point into the header, and a 4-byte read with the top bit set comes out
        // negative, so both are rejected. The +2 covers the entry count.
        if (ifdOffset < 8 || ifdOffset + 2 > length) {
            return -1;
        }

        int entryCount = read(jpeg, start + ifdOffset, 2, littleEndian);
        int entry = start + ifdOffset + 2;
        int end = start + length;
        // Each entry is 12 bytes: tag, type, count and value.
        for (int i = 0; i < entryCount && entry + 12 <= end; i++, entry += 12) {
            if (read(jpeg, entry, 2, littleEndian) == TAG_ORIENTATION) {
                // A SHORT value sits in the first two bytes of the four-byte value field. That
                // field follows tag (2), type (2) and count (4).
                int orientation = read(jpeg, entry + 8, 2, littleEndian);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        // Normal, mirrored and unknown values all mean no rotation.
                        return 0;
                }
            }
        }

        return -1;
    }

    /**
     * Joins length bytes into an int; bytes 0x12 0x34 give 0x1234 big-endian and 0x3412
     * little-endian. There is no bounds check, so callers must keep offset + length within the
     * array.
     */
    private static int read(byte[] bytes, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int index = littleEndian ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }
}
