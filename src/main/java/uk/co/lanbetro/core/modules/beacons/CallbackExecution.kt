/*
 * Records one run of a named callback for a beacon at a date.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Date

data class CallbackExecution(val callbackName: String, val beaconInternalName: String, val date: Date)
