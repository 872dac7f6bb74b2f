/*
 * Lists the kinds of body item, including an UNSUPPORTED value.
 */
package uk.co.lanbetro.core.cms

enum class BodyItemType {
    HTML,
    COLLAPSE,
    IMAGE,
    AUDIO,
    VIDEO,
    YOUTUBE,
    DOCUMENT,
    FADER,
    UNSUPPORTED
}
