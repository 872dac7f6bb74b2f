/*
 * Routes in-app "wt" URLs to screens. handleUrl opens http links in a web view and parses
 * everything else. For URLs with a path or an action host, it asks buildIntentFromUrl for an
 * Intent and lets an optional listener take that Intent before the activity starts. When there is
 * no path, or no Intent results, showModule takes over: inside MainActivity it swaps in a fragment
 * chosen by fragmentForModule, and elsewhere it starts a module-specific activity or restarts
 * MainActivity with the URL in a ROUTE_URL extra. Action hosts change logging or trail state as
 * side effects and produce no Intent.
 */
package uk.co.lanbetro.core.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.thefinestartist.finestwebview.FinestWebView

import java.net.URI

import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.logging.LogConfigurator
import uk.co.lanbetro.core.logging.LogFilePrinter
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderActivity
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.trails.TrailsListActivity
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Build an intent to display something specified in an in-app url.
 */
fun buildIntentFromUrl(context: Context, url: URI, relatedBundleId: String?): Intent? {
    // Stays null for other schemes, action hosts and unknown hosts; callers treat null as nothing
    // to open.
    var intent: Intent? = null
    if (url.scheme == "wt") {
        // The host names the module, the path holds an optional module-specific ID
        val info = if (url.path.length > 1) url.path.substring(1) else ""
        println("Using $info")

        when (url.host) {
            "trail" -> {
                // Can only open the map if trail is available
                LanbeTroBundleManager.getBundle(context, info, "Trails", null, TrailBundle::class.java) ?: return null

                if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
                    intent = Intent(context, TrailInfoActivity::class.java)
                    intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, info)
                } else {
                    intent = Intent(context, OnlineMapActivity::class.java)
                    intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", info)
                }
                // Runs while the Intent is being built, so the trail starts even if a listener
                // later consumes the Intent instead of starting it.
                if (Theme.getInstance().getBoolean("modules.trails.start_on_view"))
                    TrailCompletionManager(context).startTrail(info)
            }
            "trails" -> {
                intent = Intent(context, TrailsListActivity::class.java)
            }
            "place" -> {
                // Can only open place if place bundle is available
                LanbeTroBundleManager.getBundle(context, info, "PageBundles", "place", PageBundle::class.java) ?: return null

                intent = Intent(context, PlaceActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", info)
                // True only when the whole query is exactly "reuseview"; "reuseview&x=1" gives
                // false.
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT", url.query == "reuseview")
            }
            "page" -> {
                // Can only open page if page bundle is available
                LanbeTroBundleManager.getBundle(context, info, "PageBundles", "page", PageBundle::class.java) ?: return null

                intent = Intent(context, RichContentActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", info)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT", url.query == "reuseview")
            }
            "badges" -> {
                intent = Intent(context, BadgeGroupsActivity::class.java)
            }
            "survey" -> {
                intent = Intent(context, SurveyActivity::class.java)
                intent.putExtra("SURVEY_ID", info)
                // The raw query string is passed on, and it is null when the URL has no query.
                intent.putExtra("RELATED_ITEMS", url.query)
            }
            "fade" -> {
                // "/a/img1/b/img2" splits into ["", "a", "img1", "b", "img2"], so the images sit
                // at indexes 2 and 4; any other shape leaves the Intent null.
                val parts = url.path.split("/")
                if (parts.size == 5) {
                    val image1 = parts[2]
                    val image2 = parts[4]
                    intent = Intent(context, StaticImageFaderActivity::class.java)
                    intent.putExtra("BUNDLE_ID", relatedBundleId)
                    intent.putExtra("IMAGE1_PATH", image1)
                    intent.putExtra("IMAGE2_PATH", image2)
                }
            }
            "reward" -> {
                intent = Intent(context, RewardDescriptionActivity::class.java)
                // The rewards bundle comes from the theme, and only the reward ID comes from the
                // URL.
                intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, Theme.getInstance().getString("modules.rewards.bundle"))
                intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, info)
            }
            "souvenir" -> {
                intent = Intent(context, SouvenirActivity::class.java)
                intent.putExtra("FRAME", info)
            }
            "action-logging-on" -> {
                // The action hosts below act at once and leave the Intent null.
                LogConfigurator.setFileEnabled(context, true)
            }
            "action-logging-off" -> {
                LogConfigurator.setFileEnabled(context, false)
            }
            "action-share-log" -> {
                (context as? Activity)?.let {
                    LogFilePrinter(context).shareFile(it)
                }
            }
            "action-trail-reset" -> {
                TrailCompletionManager(context).resetTrail(info)
            }
            else -> {
                println("Unexpected host")
            }
        }
    }
    return intent
}

/**
 * Returns true when a fragment was shown or an activity was started, and false for action hosts or
 * hosts with no fragment.
 */
fun showModule(activity: Activity, url: URI, preferSpecificActivity: Boolean): Boolean {

    if (url.host.startsWith("action-")) {
        return false
    }

    if (activity is MainActivity) {

        // An unknown host yields an all-null triple, which falls through to the false return
        // below.
        val (fragment, tag, args) = fragmentForModule(url)

        if (fragment != null) {
            activity.showFragment(fragment, tag, args)
            return true
        }

        return false

    } else {
        var intent: Intent? = null

        // Only "souvenir" has a dedicated activity, so every other host falls back to
        // MainActivity.
        if (preferSpecificActivity) {
            intent = activityForModule(activity, url)
        }

        if (intent == null) {
            intent = Intent(activity, MainActivity::class.java)
            // These flags clear the existing task, so MainActivity starts as its new root.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Added to whichever Intent was chosen, so the target receives the full URL.
        intent.putExtra("ROUTE_URL", url.toString())
        activity.startActivity(intent)

        return true
    }
}

fun activityForModule(context: Context, url: URI) : Intent? {
    var intent : Intent? = null
    when (url.host) {
        "souvenir"-> {
            intent = Intent(context, SouvenirActivity::class.java)
            // Strips slashes from both ends: "/frame1/" becomes "frame1".
            intent.putExtra("FRAME" , url.path.trim('/'))
        }
    }
    return intent
}

/**
 * Picks a fragment, a tag and optional arguments by host; "trail" and "trails" both give the
 * trails list, and any trail ID is ignored.
 */
fun fragmentForModule(url: URI): Triple<Fragment?, String?, Bundle?> {

    return when (url.host) {
        "trail" -> {
            Triple(TrailsListFragment(), "trails", null)
        }
        "trails" -> {
            Triple(TrailsListFragment(), "trails", null)
        }
        "place" -> {
            Triple(PlacesListFragment(), "places", null)
        }
        "tours" -> {
            Triple(ContentThemeSelectorFragment(), "content_theme", null)
        }
        "hunt" -> {
            Triple(TreasureHuntFragment(), "treasure_hunt", fragmentSingleArgFromUrl(url, TreasureHuntFragment.HUNT_ID_EXTRA))
        }
        "settings" -> {
            Triple(SettingsFragment(), "settings", null)
        }
        "feedback" -> {
            Triple(ExpertIntroFragment(), "ask_expert", null)
        }
        "badge" -> {
            Triple(BadgeGroupsFragment(), "badges", null)
        }
        "map" -> {
            Triple(OnlineMapFragment(), "map", null)
        }
        "rewards" -> {
            Triple(RewardsFragment(), "rewards", null)
        }
        "souvenir" -> {
            Triple(SouvenirTakePhotoFragment(), "souvenir", fragmentSingleArgFromUrl(url, "FRAME"))
        }
        else -> {
            Triple(null, null, null)
        }

    }
}

fun fragmentSingleArgFromUrl(url: URI, name: String) : Bundle? {
    // A path of "/" passes this check and stores an empty string rather than returning null.
    if (url.path != null && url.path != "") {
        val bundle = Bundle()
        bundle.putString(name, url.path.trimStart('/'))
        return bundle
    }
    return null
}

/**
 * Returns true when something was opened, and false for unparseable or non-"wt" URLs, reset
 * prompts and action hosts.
 */
fun handleUrl(activity: Activity, preferSpecificActivity: Boolean, urlString: String, urlOpenIntentHandler: UrlHandlerListener?, fromBundleId: String?): Boolean {

    // Any string starting with "http", including https, goes to the web view before any parsing.
    if (urlString.startsWith("http")) {
        FinestWebView.Builder(activity).show(urlString)
        return true
    }

    val url: URI
    try {
        // URI.create throws IllegalArgumentException on malformed syntax, and that case returns
        // false.
        url = URI.create(urlString)
    } catch (iae: IllegalArgumentException) {
        return false
    }

    if (url.scheme == "wt") {
        // The reset runs only from the dialog callback, on the path with slashes trimmed; false is
        // returned straight away because nothing has been opened yet.
        if (urlString.startsWith("wt://action-trail-reset/")) {
            AlertDialog.Builder(activity)
                    .setMessage("Are you sure you want to reset this adventure?")
                    .setTitle("Reset Adventure")
                    .setNegativeButton("Yes, reset") { _, _ ->
                        TrailCompletionManager(activity).resetTrail(url.path.trim('/'))
                    }
                    .setNeutralButton("Cancel", null).show()
            return false
        }
        if (urlHasPath(url) || url.host.startsWith("action-")) {
            val intent = buildIntentFromUrl(activity, url, fromBundleId)
            if (intent != null) {
                // A listener that returns true consumes the Intent, but true is still returned
                // because it was handled.
                if (urlOpenIntentHandler == null || !urlOpenIntentHandler.handleUrlOpenIntent(intent)) {
                    activity.startActivity(intent)
                }
                return true
            }
            return !listOf("place", "page", "trail").contains(url.host) && showModule(activity, url, preferSpecificActivity)
        } else {
            return showModule(activity, url, preferSpecificActivity)
        }
    }
    return false
}

fun urlHasPath(uri: URI): Boolean {
    return uri.path != null && uri.path.isNotEmpty() && uri.path != "/"
}
