/*
 * Sends an additional-content item to the screen its type calls for, and logs an analytics event
 * first. launchFirstAvailableItem picks the first openable item and passes it to launch. launch
 * records the event and then either shows the resource in a web view or starts
 * AnimatedImageActivity with the resource as the image name.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.thefinestartist.finestwebview.FinestWebView

import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity
import uk.co.lanbetro.core.modules.animated.AnimatedImageFragment

/**
 * Opens additional content items in the screen their type needs. The context must be an
 * Activity, since web items open in FinestWebView.
 */
class AdditionalContentLauncher(private val context: Context) {

    fun launchFirstAvailableItem(additionalContent: AdditionalContent) {
        // Items with an empty resource are skipped. If no item has a resource, nothing is logged
        // or opened. For example, items with resources "", "" and "x" launch the third.
        val item = additionalContent.items.firstOrNull { it.isAvailable() } ?: return
        launch(item)
    }

    fun launch(item: AdditionalContentItem) {
        // The event is sent before anything opens. The type is given in lower case, so WEB is
        // reported as "web", alongside the raw resource.
        AnalyticsManager.event(AnalyticsEvent(AnalyticsEvent.EVENT_ADDITIONAL_CONTENT_VIEWED, null,
                mapOf("type" to item.type.name.toLowerCase(), "resource" to item.resource)))

        when (item.type) {
            AdditionalContentItem.ContentItemType.WEB -> {
                FinestWebView.Builder(context as Activity).show(item.resource)
            }
            AdditionalContentItem.ContentItemType.ANIMATED -> {
                val intent = Intent(context, AnimatedImageActivity::class.java)
                intent.putExtra(AnimatedImageFragment.ARG_IMAGE_NAME, item.resource)
                context.startActivity(intent)
            }
        }
    }
}
