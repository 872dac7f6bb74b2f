package uk.co.lanbetro.core.modules.additionalcontent

/**
 * One entry of modules.additional_content.bundles.<id>.items. The resource is what the item
 * opens: a URL for WEB, an asset image name for ANIMATED.
 */
class AdditionalContentItem(
        val type: ContentItemType,
        val icon: String,
        val title: String,
        val subtitle: String,
        val resource: String,
        val resourceTitle: String,
        val ctaTitle: String,
        val ctaSubtitle: String) {

    /**
     * The names are the upper-cased "type" values of the theme items.
     */
    enum class ContentItemType {
        WEB,
        ANIMATED
    }

    /**
     * An item can be opened only when it names something to open.
     */
    fun isAvailable(): Boolean {
        // A resource of only spaces still counts as available; only the empty string makes the
        // item unavailable.
        return resource.isNotEmpty()
    }

    /**
     * The drawable name for the item; without an icon in the theme it is "additional_<type>".
     */
    fun iconName(): String {
        // Android drawable names must be lower case, so with no icon an ANIMATED item gives
        // "additional_animated".
        return if (icon.isNotEmpty()) icon else "additional_${type.name.toLowerCase()}"
    }
}
