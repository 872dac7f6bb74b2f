/*
 * Font styles that Theme maps to bold, italic or normal font descriptors.
 */
package uk.co.lanbetro.core.theme;

public enum FontStyle {
    REGULAR,
    BOLD,
    ITALIC
}
