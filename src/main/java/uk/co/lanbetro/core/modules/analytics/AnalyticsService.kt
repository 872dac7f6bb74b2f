/*
 * Contract a concrete analytics backend implements so AnalyticsManager can forward events to it.
 */
package uk.co.lanbetro.core.modules.analytics

interface AnalyticsService {

    fun event(event: AnalyticsEvent)
}
