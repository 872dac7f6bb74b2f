/*
 * Produces home screen content either from fixed in-code data or from installed link screen
 * bundles. buildSample assembles groups of banner items entirely in code. buildFromBundle asks the
 * bundle manager for link screen bundles and returns one of them. The two methods share no state,
 * so they can be called independently and in any order.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.LinkScreenBundle

class HomeScreenBuilder {

    /**
     * Returns three groups that hold the same three items, and only the first group has a null
     * title. A new array is built on every call, so a caller that changes the result does not
     * affect later calls.
     */
    fun buildSample(): Array<HomeScreenGroup> {
        return arrayOf(
                HomeScreenGroup (
                        null, arrayOf (
                        HomeScreenItem (
                                "banner1.png",
                                "Learn about Lions",
                                "wt://place/place58d17dfa0036ea0cc3f2d71f"
                        ),
                        HomeScreenItem (
                                "banner2.png",
                                "More About Penguins",
                                "wt://place/place58d17dfa0036ea0cc3f2d71f"
                        ),
                        HomeScreenItem (
                        "banner3.png",
                        "Enter competition!",
                        "http://news.bbc.co.uk"
                        )
                )),
                HomeScreenGroup (
                        "Second group", arrayOf (
                        HomeScreenItem (
                                "banner1.png",
                                "Learn about Lions",
                                "wt://place/place58d17dfa0036ea0cc3f2d71f"
                        ),
                        HomeScreenItem (
                                "banner2.png",
                                "More About Penguins",
                                "wt://place/place58d17dfa0036ea0cc3f2d71f"
                        ),
                        HomeScreenItem (
                            "banner3.png",
                            "Enter competition!",
                            "http://news.bbc.co.uk"
                        )
                )),
                HomeScreenGroup (
                        "Third group", arrayOf (
                                HomeScreenItem (
                                        "banner1.png",
                                        "Learn about Lions",
                                        "wt://place/place58d17dfa0036ea0cc3f2d71f"
                                ),
                                HomeScreenItem (
                                        "banner2.png",
                                        "More About Penguins",
                                        "wt://place/place58d17dfa0036ea0cc3f2d71f"
                                ),
                                HomeScreenItem (
                                        "banner3.png",
                                        "Enter competition!",
                                        "http://news.bbc.co.uk"
                                )
                        ))
                )
    }

    /**
     * Returns the first link screen bundle found, or an empty one named "linkscreen0" when none
     * exist, so callers always get a non-null bundle. It is made without a context, so it is not
     * loaded and starts with empty groups and feeds.
     */
    fun buildFromBundle(context: Context): LinkScreenBundle {
        // The container, type and class together select link screen bundles, and the returned list
        // may hold several bundles or none.
        val linkscreens = LanbeTroBundleManager.getBundles(
                context, LinkScreenBundle.CONTAINER, LinkScreenBundle.TYPE,
                LinkScreenBundle::class.java)

        // Checking the size first keeps an empty result from failing on index 0. When several
        // bundles exist, only the first in the manager's order is used, and it is cast to
        // LinkScreenBundle before being returned.
        return if (linkscreens.size > 0) linkscreens[0] as LinkScreenBundle else LinkScreenBundle(null, "linkscreen0", null)
    }

}
