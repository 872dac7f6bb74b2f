/*
 * Section facts: theme, length, terrain, total ascent and time, all kept as strings.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusSectionData(val theme: String, val length: String, val terrain: String, val totalAscent: String, val time: String)
