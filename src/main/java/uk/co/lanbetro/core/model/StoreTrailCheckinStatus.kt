/*
 * Check-in progress: checked in, or trail complete.
 */
package uk.co.lanbetro.core.model

enum class StoreTrailCheckinStatus {
    CHECKED_IN,
    TRAIL_COMPLETE
}
