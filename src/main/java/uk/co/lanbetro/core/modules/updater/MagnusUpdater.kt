/*
 * Downloads the remote content JSON, turns it into local page, place, trail and badge bundles, and
 * re-registers the location beacons. useRemoteData first compares the server's last-updated date
 * with the stored one, unless skipUpdateCheck is set. downloadLatestJson then fetches the JSON and
 * runs handleJson on a background pool. handleMagnusData deletes bundles that are no longer in the
 * data, then writes pages, sections (markers, places and trails), badge groups, beacons, FAQs and
 * icons. bundleRegistry holds a modified string for each bundle, and status() checks it to skip
 * unchanged work; db records asset metadata keyed by bundle and section. The outcome reaches the
 * optional listener through one of its three callbacks.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Html
import com.android.volley.VolleyError
import com.beust.klaxon.Converter
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.cms.BadgeBundleWriter
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleWriter
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.cms.TrailBundleWriter
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.beacons.NBeacon
import uk.co.lanbetro.core.modules.beacons.NBeaconManager
import uk.co.lanbetro.core.theme.Theme
import java.io.File
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the writers, registry, database and beacon manager that one update run shares; every
 * listener call is guarded with ?. so a null listener just gets no callbacks.
 */
class MagnusUpdater(
        private val context: Context,
        fileManager: FileManager,
        val listener: MagnusUpdaterListener?) {

    // Helpers for writing bundles to the file system in the required format.
    // These classes should only be used within the Magnus Updater
    
    private val pageBundleWriter = PageBundleWriter(fileManager)
    private val trailBundleWriter = TrailBundleWriter(fileManager)
    private val badgeBundleWriter = BadgeBundleWriter(fileManager)

    /**
     * The first UUID in the theme's monitor list, or null when the key is missing or the list is
     * empty; when it is null, writeBeacons registers nothing.
     */
    private val beaconsUUID: String? =
            if (Theme.getInstance().has("modules.beacons.monitor_uuids")) {
                Theme.getInstance().getList(
                        "modules.beacons.monitor_uuids",
                        String::class.java).firstOrNull()
            } else {
                null
            }

    /**
     * Registration on this manager is bracketed by startRegistration and endRegistration(true) in
     * handleMagnusData, and writeBeacons fills it in between.
     */
    private val beaconManager = NBeaconManager(context)

    // A database for sqlite to store asset metadata
    private val db = MagnusUpdaterDatabase(context)
    
    // Some home-baked classes to download the updates and remember which bundles are installed
    private val downloader = RemoteBundleDownloader("", "", "", Theme.getInstance().getString("modules.updater.download_url"), "")
    /**
     * Loaded in init before any status() call reads it; setUpdateDate saves it explicitly after a
     * successful run.
     */
    private val bundleRegistry = PreferencesBundleRegistry(context)

    // magnus bundles items
    private val testBeaconMap = mapOf(
        "24317 01" to "24317 57",
        "24317 02" to "24317 58",
        "24317 13" to "24317 59",
        "24317 04" to "24317 60",
        "24317 06" to "24317 61"
    )
    /**
     * The trailing "_" matters: deleteDefunctPages keeps any page whose id ends with "_", so the
     * FAQ bundle is never removed as defunct.
     */
    private val faqsBundleId = "pagefaqs_"
    /**
     * Display headings keyed by the same category names that bodyItemsFromResources walks; a
     * category missing here falls back to its capitalised key.
     */
    private val categoryHeadings = mapOf(
            "advice" to "Advice \u2192",
            "landscape" to "Landscape \u2193",
            "historical" to "Historical \u2190",
            "response" to "Response \u2191",
            "reflective" to "Reflective \u2192\u2190",
            "engagement" to "Engagement \u2190\u2192",
            "prayer" to "Prayer \u26ac"
    )

    /**
     * When true, useRemoteData downloads without asking for the server date and stores the current
     * time as the update date.
     */
    var skipUpdateCheck = false
    
    // Once the writers are set up, load the registry and set the writers' language
    init {
        // Must run before status() is used, because NEW, MODIFIED and UNCHANGED are all decided
        // from the loaded registry.
        bundleRegistry.load()
        // All three writers are fixed to the "en" language for every bundle they write.
        listOf(pageBundleWriter, trailBundleWriter, badgeBundleWriter).forEach {
            it.language = "en"
        }
    }

    // A convenience enum for the various bundle statuses
    // When it comes to updates we only care about new and modified
    // bundles
    enum class BundleStatus {
        /**
         * Returned when the registry has no record of the bundle id.
         */
        NEW,
        /**
         * Returned when the stored modified string differs from the incoming date's string.
         */
        MODIFIED,
        /**
         * Returned when the stored string matches; unchanged pages and places are not rewritten.
         */
        UNCHANGED
    }
    
    // Use the data held over the network.
    // This will determine whether there is data to download and delegate to an appropriate
    // method.
    fun useRemoteData() {
        // Date() makes the stored last update "now", so a later normal check only downloads once
        // the server reports a newer date.
        if (skipUpdateCheck) {
            downloadLatestJson(Date())
        } else {
            // The answer arrives asynchronously through this listener, so useRemoteData returns
            // before any download starts.
            downloader.checkForWhenDataLastUpdated(object : RemoteBundleDownloader.DataLastUpdatedListener {
                override fun dataLastUpdated(date: Date?, errorMessage: String?, volleyError: VolleyError?) {

                    // A null date means the check failed, so report the error back up the chain.
                    // Otherwise download only if the server data is newer than the last update
                    if (date == null) {
                        listener?.bundleCreationFailed(errorMessage)
                    } else if (isUpdateRequired(date)) {
                        // JSON file has been updated
                        downloadLatestJson(date)
                    } else {
                        listener?.bundlesUpToDate()
                    }

                }
            })
        }
    }
    
    /**
     * The date passed in is stored only after handleJson finishes without throwing, so a failed
     * run leaves the old date and the next check retries the download.
     */
    private fun downloadLatestJson(date: Date) {
        downloader.simpleDownloadData(object : RemoteBundleDownloader.DownloadListener {
            override fun dataDownloaded(json: JSONObject?, errorMessage: String?, volleyError: VolleyError?) {
                if (json != null) {
                    // Launching on UI makes the listener callbacks run on the main thread, while
                    // the heavy work is moved off it below.
                    launch(UI) {
                        try {
                            // withContext suspends until parsing and writing finish, and any
                            // exception thrown inside reaches the catch below.
                            withContext(CommonPool) {
                                handleJson(json)
                                setUpdateDate(date)
                            }
                            // Reached only when both handleJson and setUpdateDate completed.
                            listener?.bundleCreationSuccess()
                        } catch (e: Exception) {
                            // Covers parse errors, failed casts, bad URLs and write failures
                            // alike; the reason is the exception's toString().
                            listener?.bundleCreationFailed(e.toString())
                        }
                    }
                } else {
                    // A null body means the download failed, so the downloader's message is passed
                    // on.
                    listener?.bundleCreationFailed(errorMessage)
                }
            }
        })
    }



    // Internal function to test to see if the JSON file is more recent than the last
    // recorded update.  This will compare the last update date stored in the app
    // preferences against the server date.
    private fun isUpdateRequired(serverLastUpdated: Date): Boolean {
        // A strict comparison: a server date equal to the stored one counts as up to date, so the
        // listener gets bundlesUpToDate.
        return serverLastUpdated > AppPreferences(context).getLastUpdatedOnServer()
    }

    // Sets the date representing the last update on the server
    internal fun setUpdateDate(serverLastUpdated: Date) {
        // Preferences, then the registry's last-modified date, then the registry save, so both
        // stores record the same server date.
        AppPreferences(context).setLastUpdatedOnServer(serverLastUpdated)
        bundleRegistry.updateLastModifiedDate(serverLastUpdated)
        bundleRegistry.save()
    }
    
    // Simple wrapper function
    private fun handleJson(json: JSONObject) {
        // Converted back to text because the Klaxon parser below reads from a Reader.
        handleJson(json.toString())
    }

    // Takes a JSON string and creates the appropriate local bundles for it
    private fun handleJson(data: String) {

        // Converts date strings for fields marked with KlaxonDate, using the UK-locale pattern
        // with a trailing time-zone name; a null string throws KlaxonException, and a string that
        // does not match the pattern makes SimpleDateFormat.parse throw.
        val dateConverter = object : Converter {
            override fun canConvert(cls: Class<*>) = cls == Date::class.java

            override fun fromJson(jv: JsonValue) : Any {
                return jv.string?.let {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz", Locale.UK).parse(jv.string)
                } ?: throw KlaxonException("Couldn't parse date: ${jv.string}")
            }

            override fun toJson(value: Any): String = """ { "date": $value } """
        }

        // fieldConverter binds the converter to the KlaxonDate annotation, so only annotated
        // fields go through dateConverter.
        val klaxon = Klaxon().fieldConverter(KlaxonDate::class, dateConverter)
        // The cast throws if the top level is not a JSON object, and downloadLatestJson reports
        // that as a failure.
        val json = klaxon.parser(MagnusData::class).parse(StringReader(data)) as JsonObject
        // If this yields null, nothing is written, yet the caller still saves the update date and
        // reports success.
        val magnusData = klaxon.fromJsonObject(json, MagnusData::class.java, MagnusData::class) as MagnusData?

        if (magnusData != null) {
            handleMagnusData(magnusData)
        }
        
    }
    
    /**
     * Order matters for the beacon manager: it is cleared before the sections are processed, and
     * registration ends only after writeBeacons has run.
     */
    private fun handleMagnusData(data: MagnusData) {
        // Clearing makes the registered set match exactly the locations in this data set, because
        // writeBeacons re-registers every location.
        this.beaconManager.startRegistration()
        this.beaconManager.clearBeacons()
        // Removes stale bundles first, using the same id functions the writers use, so the ids
        // compare equal.
        deleteDefunctBundles(data.sections)
        deleteDefunctPages(data.pages)
        // Main section for storage of explicit pages or Text pages
        data.pages.forEach { 
            handlePage(it)
        }
        
        // Write pages for each location. This also builds the page bundles
        // for markers
        data.sections.forEachIndexed { index, section ->
            handleSection(section, index)
        }
        
        // Badge groups relate to sections - i.e. areas of interest
        writeBadgeGroups(data.sections)
        // Register beacon ids to the beacon manager for use in the App
        writeBeacons(data.sections)
        // FAQs are not metadata that should locate to a specific place
        // It's simply a single page bundle
        handleFaqs(data.faqs)

        // The media library is generated from the icon list. Very simple.
        handleIcons(data.icons)
        
        // Clear the bundle cache so the front end picks up all the changes
        LanbeTroBundleManager.clearCache()

        // Closes the registration opened at the start of this method.
        this.beaconManager.endRegistration(true)

    }

    // Deletes place, marker and trail bundles that are no longer in the data
    private fun deleteDefunctBundles(sections: List<MagnusSection>) {

        // The "place" type covers both location places and pin-only markers, which is why both id
        // lists are checked below.
        val allPlaceBundlesInSystem = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
        // Trails are matched only by id against the current sections.
        val allTrailBundlesInSystem = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)

        // All Places in a section as place bundles and any place markers as place bundles

        // Marker ids restart at 0 in each section, as handleMarker numbers them
        val requiredPlaceIds = sections.flatMap { section ->
            section.locations?.map { location -> bundleId(location) } ?: emptyList()
        }
        // Marker ids come from each marker's position, so shrinking a section from 5 markers to 3
        // leaves placemarker-<section>-3 and -4 as defunct.
        val requiredMarkerIds = sections.flatMap { section ->
            section.markers?.mapIndexed { index, marker -> bundleId(marker, section, index) } ?: emptyList()
        }

        // A place bundle survives if its id appears in either list; anything else is deleted.
        val defunctMarkers = allPlaceBundlesInSystem.filter {!(requiredPlaceIds.contains(it.bundleId) || requiredMarkerIds.contains(it.bundleId))}

        // The corresponding Trail bundles match the section name
        val defunctTrails = allTrailBundlesInSystem.filter { trail ->
            !(sections.filter { bundleId(it) == trail.bundleId }.any())
        }

        // Each defunct place loses its folder and the db rows recorded with it as parent.
        defunctMarkers.forEach {
            it.pathToBundle.deleteRecursively()
            db.deleteAllWithParent(it.bundleId)
        }

        // Trail removal clears db rows by the trail's section, the same key handleSection and
        // handleLocation pass to db.update, so place assets in that section go too.
        defunctTrails.forEach {
            it.pathToBundle.deleteRecursively()
            db.deleteAllInSection(it.section)
        }

    }

    /**
     * Removes page-type bundles whose id is not produced by bundleId(page) for the current pages.
     */
    private fun deleteDefunctPages(pages: List<MagnusPage>) {
        val allPages = LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java)
        val requiredPageIds = pages.map { bundleId(it) }
        // Ids ending in "_" are excluded from deletion, which keeps faqsBundleId.
        val defunctPages = allPages.filter { !requiredPageIds.contains(it.bundleId) && !it.bundleId.endsWith("_") }
        defunctPages.forEach {
            it.pathToBundle.deleteRecursively()
            db.deleteAllWithParent(it.bundleId)
        }
    }
    
    /**
     * Builds one badge group per section; for example, the id "north-coast" gives the tag
     * "north-coast", the tagName "North coast" and the filename "badge_north_coast".
     */
    private fun writeBadgeGroups(sections: List<MagnusSection>) {

        // Generate a light-weight badge group object and a set of empty page bundles with
        // BadgeBundle set
        val badgeGroups = sections.map {
            mapOf(
                    "tag" to it.id,
                    "tagName" to badgeGroupNameForSection(it),
                    "filename" to "badge_" + it.id.replace("-", "_"))
        }

        // Placeholder place bundles built with a null context carry only the id, the place type
        // and the section's badge group, one for each location.
        val badgeBundles = mutableListOf<PageBundle>()
        sections.forEach { section ->
            section.locations?.forEach { location ->
                val pageBundle = PageBundle(null, bundleId(location), 0, 0L, false)
                pageBundle.type = PageBundle.PAGE_TYPE_PLACE
                pageBundle.badgeGroups = arrayOf(section.id)
                badgeBundles += pageBundle
            }
        }

        // The groups are serialised with Klaxon and re-parsed into the JSONArray the badge writer
        // takes.
        val json = JSONArray(Klaxon().toJsonString(badgeGroups))
        badgeBundleWriter.writeBundle(badgeBundles, json, true)

    }

    /**
     * Flattens all locations across sections; sections with null locations add nothing.
     */
    private fun writeBeacons(sections: List<MagnusSection>) {
        sections.flatMap {
            section -> (section.locations ?: listOf())
        }.forEach {
            location ->
            // Each location has a beacon ID made of a major and a minor number
            // IDs that do not hold two numbers are not registered
            if (beaconsUUID != null) {
                // Splits on single spaces and keeps only the parts that parse as Int: "24317 01"
                // gives [24317, 1], registered as major 24317 and minor 1, while "24317" or "24317
                // 01 02" is skipped.
                val majorMinor = location.beaconID.split(" ").map{it.toIntOrNull()}.filter{it != null}
                if (majorMinor.count() == 2) {
                    this.beaconManager.registerBeacon(NBeacon(location.beaconID, beaconsUUID, majorMinor[0]!!, majorMinor[1]!!))
                }
            }
            
        }
        
    }

    // Badge group names required in bundle and file form
    private fun badgeGroupNameForSection(section: MagnusSection): String =
        // Replace the "-" with a space then recapitalise, then replace
        // " To " with " to "
        section.id.replace("-", " ").capitalize().replace(" To ", " to ")

    /**
     * Does nothing when MediaLibrary.mediaBundle is null; otherwise every icon is written into
     * that bundle on each run, with no status check.
     */
    private fun handleIcons(icons: List<MagnusIcon>) {

        // This is simply a PageBundle as usual. The only difference is that the icon
        // assets are named after the icon ids
        MediaLibrary.mediaBundle?.let {
            val assets = mutableListOf<DownloadableAsset>()

            icons.forEach {
                // The extension is taken from the icon URL string, so an id of "map-pin" with a
                // .png URL becomes "map_pin.png".
                val ext = File(it.icon).extension
                val asset = DownloadableAsset(
                        it.id.replace("-", "_") + "." + ext,
                        it.icon,
                        DownloadableAsset.ContentType.Image)
                asset.lastUpdated = it.modified
                asset.resourceId = it.id
                assets.add(asset)
            }

            // The writer's returned path map is passed to update, which fills in the folder paths
            // and sets the parent to the media bundle.
            val paths = pageBundleWriter.writeBundle(it, listOf(), assets)
            val finalAssets = update(assets, paths, it)
            // Media assets are recorded under the fixed "__media" key, not a section id.
            db.update(finalAssets, it, "__media")
        }
    }
    
    /**
     * The FAQ page is rebuilt and rewritten on every run and is not checked against the registry.
     */
    private fun handleFaqs(faqs: List<MagnusFaqs>) {
        val html = HtmlBody()

        // Each subject becomes an h1, followed by an h2 and paragraph for each question and answer
        // pair.
        faqs.forEach { faq ->
            html.add(HtmlElement("h1", faq.subject, ""))

            faq.faqs.forEach {
                html.add(HtmlElement("h2", it.q, ""))
                        .add(HtmlElement.p(it.a))
            }

        }

        // The whole FAQ set becomes a single HTML body item with no assets.
        val faqsBody = BundleBodyItem(BodyItemType.HTML, html.string(), listOf(), null)

        // The id ends in "_", so deleteDefunctPages leaves this bundle alone.
        val bundle = PageBundle(context, faqsBundleId, "page")
        bundle.title = "FAQs"

        pageBundleWriter.writeBundle(bundle, listOf(faqsBody), listOf())
    }
    
    /**
     * The index is the section's position in the data and becomes the trail's display order.
     */
    private fun handleSection(section: MagnusSection, index: Int) {
        val trailBundleId = bundleId(section)
        // The trail's own status; the locations are checked separately just below.
        val trailBundleStatus = status(trailBundleId, section.modified)

        // Counts the locations that are new or modified; null locations count as 0.
        val numStatusChange = section.locations
                ?.map{status(bundleId(it), it.modified)}
                ?.filter{it != BundleStatus.UNCHANGED}
                ?.count() ?: 0

        // Any changed location forces the trail to be rebuilt even if the section itself is
        // unchanged.
        val childChanged = numStatusChange > 0

        // Markers are rewritten on every run with position-based ids, with no status check and no
        // registry entry.
        section.markers?.forEachIndexed { index, marker ->
            handleMarker(marker, section, index)
        }
        
        // Every location here is unchanged, so handleLocation with addToAllPlacesOnly set returns
        // without writing, and the trail is neither rebuilt nor registered again.
        if (trailBundleStatus == BundleStatus.UNCHANGED && !childChanged) {
            // All items unchanged we don't even need to build the bundle.
            section.locations?.forEach {
                handleLocation(it, section, true)
            }
            
            return
        }
        
        // The bundle is built from scratch, so any field not set below takes the constructor's
        // defaults.
        val trailBundle = TrailBundle(context, trailBundleId, 1, 0L)
        // The title is HTML-escaped, while the description below embeds section.content raw.
        trailBundle.title = Html.escapeHtml(section.title)
        trailBundle.description = HtmlBody()
                .add(HtmlElement.p(section.intro))
                .add(HtmlElement.raw(section.content)).string()
        
        // The keys "Length" and "Time" are read from the section's data map; a missing key gives
        // an empty string.
        trailBundle.distance = section.data["Length"] ?: ""
        trailBundle.timeTaken = section.data["Time"] ?: ""
        trailBundle.section = section.id
        trailBundle.order = index
        
        // The trail is placed at its first location; with no locations, the coordinates are left
        // unset.
        section.locations?.firstOrNull()?.let {
            trailBundle.latitude = it.lat
            trailBundle.longitude = it.lng
        }
        
        // The pin name is the section id.
        trailBundle.pin = section.id

        // With null locations this block is skipped: the trail bundle is not written and no assets
        // are recorded, though it is still registered below.
        section.locations?.let {
            val waypoints = it.map {
                // With the default flag, every location is written again, whether or not its
                // status changed.
                location -> handleLocation(location, section)
            }
            trailBundle.definedWaypoints = waypoints

            // Map each waypoint index to its place bundle, only when every waypoint has one
            if (waypoints.count { waypoint -> waypoint.placeBundleId == null } == 0) {
                trailBundle.waypointPlaceMap = waypoints.mapIndexed { i, wp -> i to wp.placeBundleId!! }.toMap()
            }

            val assets = mutableListOf<DownloadableAsset>()

            // The KML route and the banner take the section's modified date, so both are refreshed
            // when the section changes.
            val trailKml = DownloadableAsset("trail.kml", section.route, DownloadableAsset.ContentType.KML)
            trailKml.lastUpdated = section.modified
            trailKml.resourceId = "${section.id}-kml"
            assets.add(trailKml)

            val trailBanner = DownloadableAsset("banner.png", section.banner, DownloadableAsset.ContentType.Image)
            trailBanner.lastUpdated = section.modified
            trailBanner.resourceId = "${section.id}-banner"
            assets.add(trailBanner)

            // The icon is made from the banner URL and cropped after download.
            val trailIcon = DownloadableAsset("icon@2x.png", section.banner, DownloadableAsset.ContentType.Icon)
            trailIcon.lastUpdated = section.modified
            trailIcon.resourceId = "${section.id}-icon"
            trailIcon.action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
            assets.add(trailIcon)
            
            // The writer returns folder paths, which update uses before the assets are stored in
            // db under the section id.
            val paths = trailBundleWriter.writeBundle(trailBundle)
            val finalAssets = this.update(assets, paths, trailBundle).toMutableList()

            // Asset rows are keyed by section id, which deleteDefunctBundles uses to clear them
            // when the trail goes.
            db.update(finalAssets, trailBundle, section.id)
        }

        // Register the trail bundle
        bundleRegistry.registerBundle(trailBundle.bundleId, section.modified.toString())
        
    }

    // The model in bundle land is slightly different to Magnus's land. Rather than treating sections
    // and markers as distinct from a location there's a more cohesive lineage in Magnus and also in
    // the bundle format.
    // A "Page" in Magnus terms is a "Page" in Bundle terms
    // Each page corresponds to a separate PageBundle
    private fun handlePage(page: MagnusPage) {

        // Page ids are "page-" plus the page id, matching the check in deleteDefunctPages.
        val pageBundleId = bundleId(page)

        // Pages that have not changed are left as they are
        if (status(pageBundleId, page.modified ?: Date()) == BundleStatus.UNCHANGED) {
            // A page with no modified date is compared using the current time.
            return
        }
        
        // A page bundle is rebuilt whole, and its body is assembled in content order.
        val bundle = PageBundle(context, pageBundleId, 1, 0L, false)
        bundle.title = page.title
        bundle.type = PageBundle.PAGE_TYPE_PAGE

        val bodyItems = mutableListOf<BundleBodyItem>()
        val assets = mutableListOf<DownloadableAsset>()

        // Only the types "content", "table", "images" and "embed" produce body items; any other
        // type is dropped silently.
        page.content.forEach { item ->
            when (item.type) {
                "content" -> {
                    bodyItems += BundleBodyItem(BodyItemType.HTML, item.text ?: "", listOf(), null)
                }
                "table" -> {
                    // A table item with null rows becomes an empty HTML item.
                    bodyItems += BundleBodyItem(BodyItemType.HTML, item.rows?.let { htmlForTable(it) } ?: "", listOf(), null)
                }
                "images" -> {
                    // The gallery HTML builder also appends the image assets to the shared assets
                    // list as a side effect.
                    bodyItems += BundleBodyItem(BodyItemType.HTML, item.images?.let { htmlForPageGallery(page, it, assets) } ?: "", listOf(), null)
                }
                "embed" -> {
                    bodyItems += BundleBodyItem(BodyItemType.HTML, item.text ?: "", listOf(), null)
                }
            }
        }

        // Writes the bundle, fills in the asset paths and records them under the "_pages" key.
        val paths = pageBundleWriter.writeBundle(bundle, bodyItems, assets)
        val finalAssets = this.update(assets, paths, bundle).toMutableList()
        db.update(finalAssets, bundle, "_pages")
        // Register the bundle with the file system
        bundleRegistry.registerBundle(bundle.bundleId, page.modified.toString())

    }

    /**
     * Cells are inserted without escaping; for example [["a","b"]] gives
     * "<table><tr><td>a</td><td>b</td></tr></table>".
     */
    private fun htmlForTable(rows: List<List<String>>) : String {
        val html = StringBuilder("<table>")
        rows.forEach {
            html.append("<tr>")
            it.forEach {
                html.append("<td>${it}</td>")
            }
            html.append("</tr>")
        }

        html.append("</table>")

        return html.toString()
    }
    
    /**
     * Builds slider markup and appends one Download asset per image with a usable file name.
     */
    private fun htmlForPageGallery(page: MagnusPage, images: List<MagnusPageImage>, assets: MutableList<DownloadableAsset>): String {
        val html = StringBuilder("<div class='gallery-slider'><ul>")
        images.forEach {
            val url = Uri.parse(it.url)
            // The URL's last path segment becomes the local file name; images whose URL has no
            // segment are skipped entirely.
            val lastPathComponent = url.lastPathSegment
            if (lastPathComponent != null) {
                val asset = DownloadableAsset(lastPathComponent, it.url, DownloadableAsset.ContentType.Image)
                asset.lastUpdated = page.modified ?: Date()
                // Resource ids combine the page id with the asset's relative path to keep them
                // unique within the page.
                asset.resourceId = "${page.id}-${asset.relativePath}"
                asset.action = DownloadableAsset.ContentAction.Download
                asset.parent = bundleId(page)
                assets.add(asset)

                val caption = when {
                    // The caption goes into a single-quoted attribute, so apostrophes become
                    // &apos;; an empty or null caption adds no alt attribute.
                    it.caption != null && it.caption != "" -> {
                        "alt=\'${it.caption.replace("'", "&apos;")}\'"
                    }
                    else -> {
                        ""
                    }
                }

                // Both the link and the image use the relative images/<name> path.
                html.append("<li><a href='images/${lastPathComponent}'><img $caption src='images/${lastPathComponent}'></a></li>")
            }
        }
        html.append("</ul></div>")

        return html.toString()
    }
    
    /**
     * Markers become pin-only place bundles with no body, no assets and no db rows.
     */
    private fun handleMarker(marker: MagnusMarker, section: MagnusSection, index: Int) {
        val markerId = bundleId(marker, section, index)
        
        val bundle = PageBundle(context, markerId, 1, 0L, false)
        // From API N the mode flag is required; both branches turn the HTML into plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundle.title = Html.fromHtml(marker.title, Html.FROM_HTML_MODE_LEGACY).toString()
            bundle.subtitle = Html.fromHtml(marker.summary, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            bundle.title = Html.fromHtml(marker.title).toString()
            @Suppress("DEPRECATION")
            bundle.subtitle = Html.fromHtml(marker.summary).toString()
        }
        
        bundle.type = PageBundle.PAGE_TYPE_PLACE
        bundle.latitude = marker.lat
        bundle.longitude = marker.lng
        bundle.pinName = marker.iconType
        bundle.isPinOnly = true
        bundle.isIncludeInDefaultMap = true
        // An empty badge group array keeps markers out of every section's badge group.
        bundle.badgeGroups = arrayOf()
        
        pageBundleWriter.writeBundle(bundle, listOf(), listOf())
    }
    
    /**
     * Returns a waypoint for the trail whether or not the place was written.
     */
    private fun handleLocation(location: MagnusLocation, section: MagnusSection, addToAllPlacesOnly: Boolean = false): DefinedWaypoint {
        val placeBundleId = bundleId(location)
        // Check location, if it hasn't changed don't overwrite it and leave as is
        val status = status(placeBundleId, location.modified)
        
        val bundle = PageBundle(context, placeBundleId, 1, 0L, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundle.title = Html.fromHtml(location.title, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            bundle.title = Html.fromHtml(location.title).toString()
        }

        bundle.latitude = location.lat
        bundle.longitude = location.lng

        // Hyphens are removed before parsing, so "2-3" gives 23; a missing or non-numeric value
        // gives Int.MAX_VALUE, which sorts last.
        bundle.order = location.beaconOrder?.replace("-", "")?.toIntOrNull() ?: Int.MAX_VALUE

        bundle.type = PageBundle.PAGE_TYPE_PLACE
        bundle.beaconId = location.beaconID
        bundle.section = section.id
        
        bundle.badgeGroups = arrayOf(section.id)
        bundle.isIncludeInDefaultMap = true
        
        // When only the place listing is wanted, an unchanged place
        // is not written again
        if (addToAllPlacesOnly && status == BundleStatus.UNCHANGED) {
            // The early return happens after all fields are set, but the bundle is discarded
            // without being written.
            return definedWaypoint(location, placeBundleId)
        }
        
        val bodyItems = mutableListOf<BundleBodyItem>()

        // All assets for this place bundle
        val assets = mutableListOf<DownloadableAsset>()
        // Gallery images
        assets.addAll(galleryImagesFromResources(location.resources))

        // The first gallery image's URL is reused as the place's badge icon, cropped after
        // download; with no photos there is no icon.
        assets.firstOrNull()?.url?.let {
            val icon = DownloadableAsset("badge.png", it, DownloadableAsset.ContentType.Icon)
            icon.lastUpdated = location.modified
            icon.resourceId = "${location.id}-icon"
            icon.action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
            assets.add(icon)
        }

        // Description
        bodyItems += BundleBodyItem(BodyItemType.HTML, HtmlBody().add(HtmlElement("p", location.summary, "")).string(), listOf(), null)

        // Bundle items (audio, docs)
        val (resourceBodyItems, additionalResourceAssets) = bodyItemsFromResources(location.resources)
        // Category-grouped audio and document items come first, then the collapsed section for
        // additional resources.
        bodyItems += resourceBodyItems

        // Assets embedded in body items are collected so that update and db see them too.
        assets.addAll(bodyItems.filter {
            body -> body.assets.isNotEmpty()
        }.flatMap {
            body -> body.assets
        })

        // Additional assets must be added separately, because the COLLAPSE item carries an empty
        // asset list.
        assets.addAll(additionalResourceAssets)
                
        // The place's assets are recorded under the section id, tying them to trail deletion.
        val paths = pageBundleWriter.writeBundle(bundle, bodyItems, assets)
        val finalAssets = this.update(assets, paths, bundle).toMutableList()
        db.update(finalAssets, bundle, section.id)
        // Register the bundle with the file system
        bundleRegistry.registerBundle(bundle.bundleId, location.modified.toString())
        
        return definedWaypoint(location, placeBundleId)
    }

    /**
     * Walks the categories in a fixed order and adds a heading only when that category has audio
     * or documents that are not additional.
     */
    private fun bodyItemsFromResources(resources: List<MagnusResource>): Pair<List<BundleBodyItem>, List<DownloadableAsset>> {
        val bodyItems = mutableListOf<BundleBodyItem>()

        listOf("advice", "landscape", "historical", "response",
                "reflective", "engagement", "prayer").forEach { category ->

            val audio = resources.filter {
                // Additional resources are excluded here and handled after the loop.
                it.type == "audio" && it.category == category && !it.additional
            }.map {
                val filename = "audio_${it.id}.mp3"
                val assets = listOf(DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.Audio, it.id, it.modified))
                BundleBodyItem(BodyItemType.AUDIO, "", assets, it.summary)
            }

            val documents = resources.filter {
                it.type == "document" && it.category == category && !it.additional
            }.map {
                val filename = "document_${it.id}.pdf"
                val assets = listOf(DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.Document, it.id, it.modified))
                BundleBodyItem(BodyItemType.DOCUMENT, it.summary, assets, it.title)
            }

            // A heading missing from categoryHeadings falls back to the capitalised category name.
            val sectionTitle = categoryHeadings[category] ?: category.capitalize()

            val heading = BundleBodyItem(BodyItemType.HTML, "<h1 class='resource-section'>$sectionTitle</h1>", listOf(), null)

            if (audio.isNotEmpty() || documents.isNotEmpty()) {
                bodyItems += heading
                bodyItems += audio
                bodyItems += documents
            }
        }

        // Only audio and document resources flagged as additional are collected, whatever their
        // category.
        val additionalFiles = resources.filter {
            it.type in listOf("audio", "document") && it.additional
        }

        // The else branch covers "document", since the filter above allows only the two types.
        val additionalBodyItems = additionalFiles.map {
            when (it.type) {
                "audio" -> {
                    val filename = "audio_${it.id}.mp3"
                    val assets = listOf(DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.Audio, it.id, it.modified))
                    BundleBodyItem(BodyItemType.AUDIO, "", assets, it.summary)
                }
                else -> {
                    val filename = "document_${it.id}.pdf"
                    val assets = listOf(DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.Document, it.id, it.modified))
                    BundleBodyItem(BodyItemType.DOCUMENT, it.summary, assets, it.title)
                }
            }
        }

        if (additionalBodyItems.isNotEmpty()) {
            // Each additional item is rendered to HTML and joined into one collapsible body; items
            // whose toHtml returns null are dropped.
            val collapsible = additionalBodyItems
                    .mapNotNull { it.toHtml() }
                    .joinToString(separator = "")
            val collapseOptions = mutableMapOf(
                    "revealHeader" to "Show additional resources",
                    "hideHeader" to "Hide additional resources")
            bodyItems += BundleBodyItem(BodyItemType.COLLAPSE, collapsible, listOf(), null, collapseOptions)
        }

        // The caller must add these assets, because they are not attached to any returned body
        // item.
        val additionalAssets = additionalBodyItems
                .flatMap { it.assets }

        return Pair(bodyItems, additionalAssets)
    }

    /**
     * Photos are numbered by their position among photo resources only.
     */
    private fun galleryImagesFromResources(resources: List<MagnusResource>): List<DownloadableAsset> {
        val photoResources = resources.filter {
            it.type == "photo"
        }

        val assets = mutableListOf<DownloadableAsset>()

        photoResources.forEachIndexed { index, resource ->
            val fade = when {
                // A "_fade" suffix in the URL's file name is kept; for example,
                // ".../view_fade.png" at index 2 becomes "gallery_2_fade.png", and a URL without
                // an extension becomes "gallery_0.jpg". A malformed URL throws here.
                File(URL(resource.url).path).nameWithoutExtension.endsWith("_fade") -> "_fade"
                else -> ""
            }
            val extension = File(URL(resource.url).path).extension
            val filename = "gallery_$index${fade}.${if (extension == "") "jpg" else extension}"
            val asset = DownloadableAsset(filename, resource.url, DownloadableAsset.ContentType.TopGalleryImage)
            asset.resourceId = resource.id
            asset.lastUpdated = resource.modified
            assets += asset
        }
        return assets
    }
 
    // Some convenience methods 

    fun update(assets: List<DownloadableAsset>, paths: Map<BundleWriter.PathType, String>, bundle: LanbeTroBundle): List<DownloadableAsset> {
        // Assets with no URL are dropped. The others are changed in place and returned, with their
        // parent set to this bundle.
        return assets.filter { it.url != null }.map { asset ->
            if (asset.path == null) {
                val key = mapOf(
                        DownloadableAsset.ContentType.Image to BundleWriter.PathType.Images,
                        DownloadableAsset.ContentType.TopGalleryImage to BundleWriter.PathType.Images,
                        DownloadableAsset.ContentType.Audio to BundleWriter.PathType.Audio,
                        DownloadableAsset.ContentType.Video to BundleWriter.PathType.Video,
                        DownloadableAsset.ContentType.Document to BundleWriter.PathType.Documents
                )[asset.contentType]
                if (key != null) {
                    asset.path = File(key.folder, asset.relativePath).path
                } else {
                    asset.path = asset.relativePath
                }
            }

            asset.parent = bundle.bundleId
            asset
        }
    }
    
    // Various helper methods
    fun bundleId(section: MagnusSection): String {
        // The "trail-" prefix is what deleteDefunctBundles matches existing trails against.
        return "trail-" + section.id
    }

    fun bundleId(location: MagnusLocation): String {
        return "place-" + location.id
    }

    fun bundleId(marker: MagnusMarker, section: MagnusSection, index: Int): String {
        // Marker ids depend on the marker's index in its section, not on any marker field.
        return "placemarker-" + section.id + "-" + index
    }

    fun bundleId(page: MagnusPage): String {
        return "page-" + page.id
    }

    /**
     * Sets placeBundleId on every waypoint it returns, which handleSection relies on when it
     * builds waypointPlaceMap.
     */
    fun definedWaypoint(location: MagnusLocation, placeBundleId: String): DefinedWaypoint {
        val waypoint = DefinedWaypoint(location.title, location.summary, location.lat, location.lng)
        waypoint.placeBundleId = placeBundleId
        return waypoint
    }
    
    fun status(bundleId: String, lastModified: Date): BundleStatus {
        return when {
            // NEW is checked first, so a bundle with no registry record is never reported as
            // MODIFIED.
            bundleRegistry.isBundleNew(bundleId) -> BundleStatus.NEW
            // The date is compared in its toString form, which has whole-second precision.
            bundleRegistry.hasBundleChanged(bundleId, "$lastModified") -> BundleStatus.MODIFIED
            else -> BundleStatus.UNCHANGED
        }
    }
    
    /**
     * Receives the outcome of useRemoteData: a failure with a reason, success after the bundles
     * are written, or no update needed.
     */
    interface MagnusUpdaterListener {
        fun bundleCreationFailed(reason: String?)
        fun bundleCreationSuccess()
        fun bundlesUpToDate()
    }
}
