/*
 * Loads one bundle's additional content options from the theme into a list of items and answers
 * which of them are available. Construction runs setup, which fills items and replaces the default
 * titles when the theme has the bundle; otherwise the defaults stay and items is empty. The
 * primary CTA methods all use the first item whose isAvailable is true.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import org.json.JSONObject

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class AdditionalContent(private val bundleId: String) {

    var items = mutableListOf<AdditionalContentItem>()
    var arNotAvailableTitle = "Augmented Reality"
    var arNotAvailableSubtitle = "Sorry not available on your device"
    var title = "Choose how to view 3D model"
    private var onlyOnLocation = false

    init {
        setup()
    }

    fun getOnlyOnLocation(): Boolean {
        return onlyOnLocation
    }

    fun setOnlyOnLocation(onlyOnLocation: Boolean) {
        this.onlyOnLocation = onlyOnLocation
    }

    fun setup() {
        val theme = Theme.getInstance()
        val prefix = "modules.additional_content.bundles.$bundleId"
        // A missing bundle leaves every default, including the AR strings set at the end.
        if (!theme.has(prefix)) return
        onlyOnLocation = theme.getBoolean("$prefix.on_location")
        title = theme.getString("$prefix.title")
        // Items are appended without clearing the list, so each call to setup adds them again.
        val itemDicts = theme.getList("$prefix.items", JSONObject::class.java)
        itemDicts.forEach {
            // The upper-cased type must match a ContentItemType name exactly, or valueOf throws
            // IllegalArgumentException.
            val type = AdditionalContentItem.ContentItemType.valueOf(it.getString("type").toUpperCase())
            val icon = it.getString("icon")
            val title = Localiser.translate(it.getString("title"))
            val subtitle = Localiser.translate(it.getString("subtitle"))
            val resource = it.getString("resource")
            val resourceTitle = Localiser.translate(it.getString("resource_title"))
            val ctaTitle = Localiser.translate(it.getString("cta_title"))
            val ctaSubTitle = Localiser.translate(it.getString("cta_subtitle"))

            val item = AdditionalContentItem(type, icon, title, subtitle, resource, resourceTitle, ctaTitle, ctaSubTitle)
            items.add(item)
        }

        arNotAvailableTitle = theme.getString("modules.additional_content.ar_not_available_title")
        arNotAvailableSubtitle = theme.getString("modules.additional_content.ar_not_available_subtitle")
    }

    fun areAnyItemsAvailable(): Boolean {
        return items.any { it.isAvailable() }
    }

    fun availableItemsCount(): Int {
        return items.count { it.isAvailable() }
    }

    fun primaryCTATitle(): String? {
        val availableItem = items.firstOrNull { it.isAvailable() }
        return availableItem?.ctaTitle
    }

    fun primaryCTASubtitle(): String? {
        val availableItem = items.firstOrNull { it.isAvailable() }
        return availableItem?.ctaSubtitle
    }

    /**
     * Falls back to "additional_web" when no item is available.
     */
    fun primaryCTAIconName(): String {
        val availableItem = items.firstOrNull { it.isAvailable() }
        return availableItem?.iconName() ?: "additional_web"
    }

}
