/*
 * Sends each analytics event to every registered service in the order they were added, then writes
 * a debug log line.
 */
package uk.co.lanbetro.core.modules.analytics

import android.util.Log

/**
 * Aggregator of actual analytics services
 */
object AnalyticsManager {

    private var services : MutableList<AnalyticsService> = mutableListOf()

    fun addService(service: AnalyticsService) {
        services.add(service)
    }

    fun event(event : AnalyticsEvent) {
        services.forEach {
            it.event(event)
        }
        Log.d(AnalyticsManager::class.java.simpleName, "Analytics event '${event.name}' for bundle '${event.bundleId}'")
    }
}
