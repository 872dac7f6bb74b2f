/*
 * Keeps a local SQLite table named "resource" that records, per section, which downloadable assets
 * exist and whether they still need fetching. The update methods insert rows for unseen assets or
 * refresh expired ones, and each such write sets the row's action to a download action.
 * resourcesToDownload returns rows with a pending download action, and markResourceAsDownloaded
 * later clears that action and stores the size. Rows are removed by section or by parent id.
 * Callers share one helper through getInstance.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.model.LanbeTroBundle

/**
 * The database is named "magnus" and is at schema version 1.
 */
class MagnusUpdaterDatabase(context: Context) : ManagedSQLiteOpenHelper(context, "magnus", null, 1) {
    private val resourceTable = "resource"

    override fun onCreate(db: SQLiteDatabase?) {
        // The table is created only if it does not already exist, and path is UNIQUE, so a second
        // row with the same path is rejected by the constraint.
        db?.createTable(resourceTable, true,
            attrId to INTEGER + PRIMARY_KEY + UNIQUE,
            attrPath to TEXT + UNIQUE,
            attrMagnusId to TEXT,
            attrType to TEXT,
            attrSize to INTEGER,
            attrLastUpdated to INTEGER,
            attrParent to TEXT,
            attrAction to TEXT,
            attrSection to TEXT,
            attrUrl to TEXT)
    }

    fun update(assets: List<DownloadableAsset>, bundle: LanbeTroBundle, section: String) {
        for (asset in assets) {
            update(asset, bundle, section)
        }
    }

    /**
     * Looks the asset up by its resourceId. If no row exists it inserts one; if the stored row is
     * older than the asset it refreshes it; otherwise it leaves the row alone.
     */
    fun update(asset: DownloadableAsset, bundle: LanbeTroBundle, section: String) {
        val resource = dbResource(asset)
        // Only DownloadThenCropToIcon keeps its crop step; every other content action is stored as
        // a plain download.
        val action: MagnusDbAction = when(asset.action) {
            DownloadableAsset.ContentAction.DownloadThenCropToIcon -> MagnusDbAction.DOWNLOAD_THEN_CROP_TO_ICON
            else -> MagnusDbAction.DOWNLOAD
        }

        if (resource == null) {
            // No resource exists, let's create a new one:
            val relativePath = toRelativePath(bundle.pathToBundleContent.absolutePath)
            val newResource: MagnusDbResource = MagnusDbResource.createFrom(asset, relativePath)
            newResource.section = section
            // A row missing any of these required fields is silently skipped rather than inserted.
            if (newResource.path == null || newResource.type == null || newResource.lastUpdated == null || newResource.section == null) {
                return
            }
            use {
                // A null size is stored as 0 and a null parent or url as an empty string, so new
                // rows never hold NULL in these columns.
                insert(resourceTable, attrPath to newResource.path, attrMagnusId to newResource.magnusId,
                    attrType to newResource.type, attrSize to (newResource.size ?: 0L),
                    attrLastUpdated to newResource.lastUpdated!!.time, attrParent to (newResource.parent ?: ""),
                    attrAction to action.action, attrSection to newResource.section, attrUrl to (newResource.url ?: ""))
            }
        }
        else if (resource.lastUpdated != null && resource.lastUpdated!! < asset.lastUpdated) {
            // A resource exists and has expired; update with new values:
            use {
                // Resets the action to a download value, which puts the row back into
                // resourcesToDownload. All rows sharing the magnusId are updated. A stored row
                // with a null lastUpdated never reaches this branch.
                update(resourceTable, attrSize to asset.size, attrLastUpdated to asset.lastUpdated!!.time, attrAction to action.action)
                    .whereArgs("$attrMagnusId = {assetId}", ("assetId" to asset.resourceId))
                    .exec()
            }
        }
    }

    fun deleteAllInSection(section: String) {
        use {
            delete(resourceTable, "$attrSection = {sectionId}", "sectionId" to section)
        }
    }

    fun deleteAllWithParent(parentId: String) {
        use {
            delete(resourceTable, "$attrParent = {parentId}", "parentId" to parentId)
        }
    }

    /**
     * If several rows share the resourceId, only the first parsed row is used.
     */
    private fun dbResource(asset: DownloadableAsset): MagnusDbResource? {
        return use {
            select(resourceTable)
                .whereArgs("$attrMagnusId = {assetId}", "assetId" to asset.resourceId)
                .exec { parseList(DbResourceRowParser()) }
        }.firstOrNull()
    }

    /**
     * Returns rows whose action is either download variant; rows marked NONE are excluded.
     */
    fun resourcesToDownload(): List<MagnusDbResource> {
        return use {
            select(resourceTable).whereArgs("$attrAction = {download} or $attrAction = {downloadThenCrop}",
                "download" to MagnusDbAction.DOWNLOAD.action,
                "downloadThenCrop" to MagnusDbAction.DOWNLOAD_THEN_CROP_TO_ICON.action)
                .exec { parseList(DbResourceRowParser()) }
        }
    }

    /**
     * Selects every row with a positive size. Rows inserted with a null size, stored as 0, and
     * rows reset by markResourceAsToDownloaded are excluded.
     */
    fun resourcesToPotentiallyDelete(): List<MagnusDbResource> {
        return use {
            select(resourceTable).whereArgs("$attrSize > 0")
                .exec { parseList(DbResourceRowParser()) }
        }
    }

    fun markResourceAsDownloaded(resource: MagnusDbResource, downloadedSize: Long) {
        // Without a magnusId no row can be matched, so the call does nothing.
        val magnusId = resource.magnusId ?: return
        use {
            update(resourceTable,
                attrAction to MagnusDbAction.NONE.action,
                attrSize to downloadedSize)
                .whereArgs("$attrMagnusId = {assetId}", "assetId" to magnusId)
                .exec()
        }
    }

    /**
     * Undoes a download: the action goes back to DOWNLOAD and the size to 0, so the row moves from
     * resourcesToPotentiallyDelete to resourcesToDownload.
     */
    fun markResourceAsToDownloaded(resource: MagnusDbResource, downloadedSize: Long) {
        val magnusId = resource.magnusId ?: return
        use {
            update(resourceTable,
                attrAction to MagnusDbAction.DOWNLOAD.action,
                attrSize to 0)
                .whereArgs("$attrMagnusId = {assetId}", "assetId" to magnusId)
                .exec()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    private fun toRelativePath(path: String): String {
        return path
    }

    companion object {
        private var instance: MagnusUpdaterDatabase? = null

        /**
         * Synchronized so that concurrent first calls create only one helper; the context from the
         * first call is the one kept.
         */
        @Synchronized
        fun getInstance(context: Context): MagnusUpdaterDatabase {
            if (instance == null) {
                instance = MagnusUpdaterDatabase(context)
            }
            return instance!!
        }

        /**
         * These column names are shared by the schema and by every where clause, so renaming one
         * changes both.
         */
        const val attrId = "id"
        const val attrPath = "path"
        const val attrMagnusId = "magnusId"
        const val attrType = "type"
        const val attrSize = "size"
        const val attrLastUpdated = "lastUpdated"
        const val attrParent = "parent"
        const val attrAction = "action"
        const val attrSection = "section"
        const val attrUrl = "url"
    }
}
