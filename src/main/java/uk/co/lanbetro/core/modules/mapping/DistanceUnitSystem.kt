/*
 * Selects which unit pair Distance.toString formats with.
 */
package uk.co.lanbetro.core.modules.mapping

enum class DistanceUnitSystem {
    IMPERIAL,
    METRIC
}
