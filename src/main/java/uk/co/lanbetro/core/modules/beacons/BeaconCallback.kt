/*
 * Immutable settings for one named beacon action, with optional major and minor filters.
 */
package uk.co.lanbetro.core.modules.beacons

data class BeaconCallback(val name: String, val major: Int?, val minor: Int?, val minExecutionInterval: Int?,
                          val minBeaconExecutionInterval: Int?, val isOneTimeOnly: Boolean, val maxDistance: Int, val isActive: Boolean)
