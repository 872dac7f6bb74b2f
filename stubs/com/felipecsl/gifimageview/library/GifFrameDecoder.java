// Stand-in for the GIF decoding inside felipecsl's GifImageView
// (com.felipecsl.gifimageview.library), written for this project's callers: decodes a GIF
// (87a/89a) into full-size frames with their delays, following the GIF89a specification (colour
// tables, LZW image data, interlacing, transparency and the frame disposal methods). Decoding stops
// quietly at the end of the data or at data it cannot read, keeping the frames decoded so far.
package com.felipecsl.gifimageview.library;

import java.util.ArrayList;
import java.util.List;

class GifFrameDecoder {

    /** One full-size frame: ARGB pixels, row by row. */
    static class Frame {
        final int[] pixels;
        final int width;
        final int height;
        final int delayMs;

        Frame(int[] pixels, int width, int height, int delayMs) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.delayMs = delayMs;
        }
    }

    private static final int MAX_CODES = 4096;
    /** Delays of 0 or 1 hundredths of a second are shown for 100 ms, as browsers do. */
    private static final int DEFAULT_DELAY_MS = 100;

    private final byte[] data;
    private int pos;

    private GifFrameDecoder(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the frames in order; empty when the data is not a GIF.
     */
    static List<Frame> decode(byte[] data) {
        return new GifFrameDecoder(data).decodeFrames();
    }

    private List<Frame> decodeFrames() {
        List<Frame> frames = new ArrayList<Frame>();
        if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return frames;
        }
        pos = 6;
        int width = readShort();
        int height = readShort();
        int packed = read();
        read(); // background colour index: disposal 2 clears to transparent instead
        read(); // pixel aspect ratio
        int[] globalTable = (packed & 0x80) != 0 ? readColourTable(2 << (packed & 7)) : null;
        if (width <= 0 || height <= 0) {
            return frames;
        }

        int[] canvas = new int[width * height];
        int[] beforeFrame = null;
        // Graphic control values for the next image.
        int disposal = 0;
        int delayMs = DEFAULT_DELAY_MS;
        int transparentIndex = -1;
        // The previous image's area and disposal, applied before the next image is drawn.
        int previousDisposal = 0;
        int[] previousArea = null;

        while (pos < data.length) {
            int block = read();
            if (block == 0x21) {
                int label = read();
                if (label == 0xF9) {
                    read(); // block size, always 4
                    int flags = read();
                    disposal = (flags >> 2) & 7;
                    int delay = readShort() * 10;
                    delayMs = delay <= 10 ? DEFAULT_DELAY_MS : delay;
                    int index = read();
                    transparentIndex = (flags & 1) != 0 ? index : -1;
                }
                skipSubBlocks();
            } else if (block == 0x2C) {
                int left = readShort();
                int top = readShort();
                int frameWidth = readShort();
                int frameHeight = readShort();
                int imagePacked = read();
                boolean interlaced = (imagePacked & 0x40) != 0;
                int[] table = (imagePacked & 0x80) != 0 ? readColourTable(2 << (imagePacked & 7)) : globalTable;
                byte[] indices = readImageData(frameWidth * frameHeight);
                if (table == null || indices == null) {
                    break;
                }

                if (previousDisposal == 2 && previousArea != null) {
                    clear(canvas, width, height, previousArea);
                } else if (previousDisposal == 3 && beforeFrame != null) {
                    System.arraycopy(beforeFrame, 0, canvas, 0, canvas.length);
                }
                if (disposal == 3) {
                    beforeFrame = canvas.clone();
                }

                draw(canvas, width, height, indices, table, transparentIndex, left, top, frameWidth, frameHeight, interlaced);
                frames.add(new Frame(canvas.clone(), width, height, delayMs));

                previousDisposal = disposal;
                previousArea = new int[]{left, top, frameWidth, frameHeight};
                disposal = 0;
                delayMs = DEFAULT_DELAY_MS;
                transparentIndex = -1;
            } else {
                // 0x3B is the trailer; anything else cannot be read further.
                break;
            }
        }
        return frames;
    }

    private static void draw(int[] canvas, int width, int height, byte[] indices, int[] table, int transparentIndex,
                             int left, int top, int frameWidth, int frameHeight, boolean interlaced) {
        for (int row = 0; row < frameHeight; row++) {
            int y = top + (interlaced ? interlacedRow(row, frameHeight) : row);
            if (y >= height) {
                continue;
            }
            for (int column = 0; column < frameWidth; column++) {
                int x = left + column;
                if (x >= width) {
                    break;
                }
                int index = indices[row * frameWidth + column] & 0xFF;
                if (index == transparentIndex || index >= table.length) {
                    continue;
                }
                canvas[y * width + x] = table[index];
            }
        }
    }

    /**
     * Interlaced images store rows 0, 8, 16.. then 4, 12.. then 2, 6.. then 1, 3..; returns the
     * image row of the n-th stored row.
     */
    private static int interlacedRow(int n, int height) {
        int pass1 = (height + 7) / 8;
        if (n < pass1) {
            return n * 8;
        }
        n -= pass1;
        int pass2 = (height + 3) / 8;
        if (n < pass2) {
            return 4 + n * 8;
        }
        n -= pass2;
        int pass3 = (height + 1) / 4;
        if (n < pass3) {
            return 2 + n * 4;
        }
        n -= pass3;
        return 1 + n * 2;
    }

    private static void clear(int[] canvas, int width, int height, int[] area) {
        for (int y = area[1]; y < area[1] + area[3] && y < height; y++) {
            for (int x = area[0]; x < area[0] + area[2] && x < width; x++) {
                canvas[y * width + x] = 0;
            }
        }
    }

    private int[] readColourTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            int r = read();
            int g = read();
            int b = read();
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    /**
     * Reads the LZW minimum code size and the image's data sub-blocks, and decompresses them into
     * pixelCount colour indices (missing pixels stay 0). Returns null when the data ends early.
     */
    private byte[] readImageData(int pixelCount) {
        int minCodeSize = read();
        if (minCodeSize < 1 || minCodeSize > 11 || pos >= data.length) {
            return null;
        }
        byte[] compressed = readSubBlocks();
        byte[] pixels = new byte[pixelCount];

        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int[] prefix = new int[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] firstByte = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int code = 0; code < clearCode; code++) {
            prefix[code] = -1;
            suffix[code] = (byte) code;
            firstByte[code] = (byte) code;
        }

        int codeSize = minCodeSize + 1;
        int nextCode = clearCode + 2;
        int previous = -1;
        int bitBuffer = 0;
        int bitCount = 0;
        int bytePos = 0;
        int out = 0;

        while (out < pixelCount) {
            while (bitCount < codeSize && bytePos < compressed.length) {
                bitBuffer |= (compressed[bytePos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) {
                break;
            }
            int code = bitBuffer & ((1 << codeSize) - 1);
            bitBuffer >>>= codeSize;
            bitCount -= codeSize;

            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                nextCode = clearCode + 2;
                previous = -1;
                continue;
            }
            if (code == endCode) {
                break;
            }
            if (previous == -1) {
                if (code >= clearCode) {
                    break;
                }
                pixels[out++] = (byte) code;
                previous = code;
                continue;
            }
            if (code > nextCode || (code == nextCode && nextCode >= MAX_CODES)) {
                break;
            }
            if (nextCode < MAX_CODES) {
                // The new entry is the previous string plus the first byte of this one; when this
                // code is the entry being made, its first byte is the previous string's.
                byte first = code == nextCode ? firstByte[previous] : firstByte[code];
                prefix[nextCode] = previous;
                suffix[nextCode] = first;
                firstByte[nextCode] = firstByte[previous];
                nextCode++;
                if (nextCode == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            int depth = 0;
            for (int c = code; c != -1; c = prefix[c]) {
                stack[depth++] = suffix[c];
            }
            while (depth > 0 && out < pixelCount) {
                pixels[out++] = stack[--depth];
            }
            previous = code;
        }
        return pixels;
    }

    private byte[] readSubBlocks() {
        java.io.ByteArrayOutputStream blocks = new java.io.ByteArrayOutputStream();
        while (pos < data.length) {
            int size = read();
            if (size <= 0) {
                break;
            }
            int available = Math.min(size, data.length - pos);
            blocks.write(data, pos, available);
            pos += available;
        }
        return blocks.toByteArray();
    }

    private void skipSubBlocks() {
        while (pos < data.length) {
            int size = read();
            if (size <= 0) {
                break;
            }
            pos += size;
        }
    }

    private int read() {
        return pos < data.length ? data[pos++] & 0xFF : -1;
    }

    private int readShort() {
        int low = read();
        int high = read();
        return (low < 0 || high < 0) ? 0 : low | (high << 8);
    }
}
