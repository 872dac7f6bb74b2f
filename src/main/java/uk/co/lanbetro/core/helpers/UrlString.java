/*
 * Percent-encoding helpers. convert escapes every byte of a string's encoded form, even letters
 * and digits. decode reverses the escapes, turning each run of consecutive escapes into bytes and
 * decoding them in one step, and copies all other characters, including '+', unchanged.
 */
package uk.co.lanbetro.core.helpers;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class UrlString {
    private static final String digits = "0123456789ABCDEF";

    /**
     * Percent-encodes every byte of {@code s} in the given encoding and
     * appends the result onto {@code buffer}.
     *
     * @param s      {@code String} to be converted.
     * @param buffer {@code StringBuffer} to be appended onto.
     */
    public static void convert(String s, StringBuffer buffer, String enc)
            throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(enc);
        for (int i = 0; i < bytes.length; i++) {
            buffer.append('%');
            // Masking with 0xf0 and 0x0f drops the sign extension of negative bytes; byte 0xC3
            // (-61) becomes "%C3".
            buffer.append(digits.charAt((bytes[i] & 0xf0) >> 4));
            buffer.append(digits.charAt(bytes[i] & 0x0f));
        }
    }

    public static String decode(String s, String enc)
            throws UnsupportedEncodingException {
        int numChars = s.length();
        StringBuilder sb = new StringBuilder(numChars);
        int i = 0;
        char c;
        while (i < numChars) {
            c = s.charAt(i);
            switch (c) {
                case '%':
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // consecutive escapes are collected so multi-byte characters decode together
                    do {
                        // Both hex digits must exist. For "a%4" (length 3) at i=1, i+2 is 3, which
                        // is not less than 3, so it throws; "%41" at i=0 passes.
                        if (i + 2 >= numChars) {
                            throw new IllegalArgumentException(
                                    "Incomplete trailing escape (%) pattern at "
                                            + i);
                        }
                        int v1 = Character.digit(s.charAt(i + 1), 16);
                        int v2 = Character.digit(s.charAt(i + 2), 16);
                        if (v1 == -1 || v2 == -1) {
                            throw new IllegalArgumentException(
                                    "Illegal characters in escape (%) pattern at "
                                            + i + ": "
                                            + s.substring(i, i + 3));
                        }
                        // For "%C3%A9" with UTF-8, the bytes C3 and A9 are gathered together and
                        // then decoded as the single character é.
                        baos.write((byte)((v1 << 4) + v2));
                        i += 3;
                    } while (i < numChars && s.charAt(i) == '%');
                    String str = baos.toString(enc);
                    sb.append(str);
                    break;
                default:
                    sb.append(c);
                    i++;
            }
        }
        return sb.toString();
    }

}
