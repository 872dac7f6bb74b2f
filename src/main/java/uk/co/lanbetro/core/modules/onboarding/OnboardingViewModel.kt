/*
 * Builds the onboarding pages from theme keys and steps through them one at a time. The
 * constructor reads the page names from the theme and turns each name into a page, using the name
 * as the key prefix. It then drops the permission pages the caller says are not needed and
 * advances to the first page. Callers then call nextPage to move on. currentPage becomes null past
 * the end, and isFinished reports whether the current page is the last.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.bluetooth.BluetoothAdapter
import java.net.URL
import uk.co.lanbetro.core.theme.Theme

class OnboardingViewModel {
    private val theme = Theme.getInstance()

    private val needsLocationPermission: Boolean
    private val needsStoragePermission: Boolean

    /**
     * Assigned in setupPages during construction, before any other member reads it.
     */
    private lateinit var pages : List<OnboardingPage>

    var currentPage : OnboardingPage? = null
    /**
     * -1 means before the first page; the nextPage call in setupPages moves it to 0.
     */
    var currentPageIndex = -1
    var totalPagesCount = 0
    var isProgressViewVisible = false

    constructor(needsLocationPermission: Boolean, needsStoragePermission: Boolean) {
        this.needsLocationPermission = needsLocationPermission
        this.needsStoragePermission = needsStoragePermission

        setupPages()
    }

    private fun setupPages() {
        val pageNames = theme.getList("modules.onboarding.screens", String::class.java) as List<String>

        // A name whose title, body or button key is missing yields null and is skipped.
        pages = pageNames.mapNotNull { page(it) }

        if (needsLocationPermission == false) {
            pages = pages.filter { it.type != OnboardingPageType.Location }
        }
        if (needsStoragePermission == false) {
            pages = pages.filter { it.type != OnboardingPageType.Storage }
        }

        totalPagesCount = pages.size
        nextPage()
    }

    private fun page(prefix: String) : OnboardingPage? {
        val title = themeString(prefix, "title") ?: return null
        val body = themeString(prefix, "body") ?: return null
        val button = themeString(prefix, "button") ?: return null

        val altBody = themeString(prefix, "body_alt")
        val iconName = themeString(prefix, "icon")
        val infoButton = themeString(prefix, "info_button")
        val infoURL = themeString(prefix, "info_url")?.let { URL(it) }
        val showLogo = theme.getBoolean("modules.onboarding.${prefix}_show_logo")

        // Only the prefixes "location" and "storage" map to permission types; any other prefix is
        // an Info page.
        val type = when(prefix) {
            "location" -> OnboardingPageType.Location
            "storage" -> OnboardingPageType.Storage
            else -> OnboardingPageType.Info
        }

        return OnboardingPage(type, prefix, title, body, altBody, button, showLogo, infoButton, iconName, infoURL)
    }

    private fun themeString(prefix: String, suffix: String) : String? {
        // For example, prefix "welcome" with suffix "title" reads
        // "modules.onboarding.welcome_title".
        val key = "modules.onboarding.${prefix}_${suffix}"
        return if (theme.has(key))
            theme.getString(key)
        else
            null
    }

    val isFinished : Boolean
        get() {
            // True on the last page as well as past it, e.g. 3 pages at index 2 gives 3 >= 3; an
            // empty list gives true at once.
            return (currentPageIndex + 1 >= pages.size)
        }

    fun nextPage() {
        currentPageIndex += 1
        if (currentPageIndex >= pages.size) {
            currentPage = null
        } else {
            val nextPage = pages[currentPageIndex]
            // The bluetooth page shows its alternative text while bluetooth is off
            if (nextPage.prefix == "bluetooth" && isBluetoothOff()) {
                nextPage.useAltBody = true
            }

            // The progress view stays hidden on the first page only.
            isProgressViewVisible = currentPageIndex > 0
            currentPage = nextPage
        }
    }

    private fun isBluetoothOff(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A device with no adapter counts as off.
        return (bluetoothAdapter == null || bluetoothAdapter.state == BluetoothAdapter.STATE_OFF)
    }
}
