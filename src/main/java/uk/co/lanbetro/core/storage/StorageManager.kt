package uk.co.lanbetro.core.storage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Environment
import android.support.v4.content.ContextCompat

import java.io.File
import java.io.IOException

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

import pub.devrel.easypermissions.EasyPermissions

/**
 * Abstracts interaction away from storage so we can move from built-in to
 * removable storage.
 */
object StorageManager {
    private const val PREFS = "StorageManager"
    private const val PREF = "CUR_STORAGE"
    private var dir: File? = null
    private const val RC_PERM = 2000

    /**
     * Get the current directory being used.
     */
    fun getDir(context: Context): File? {
        if (dir == null) {
            // Check cached value
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val dirPath = prefs.getString(PREF, null)
            if (dirPath != null) {
                dir = File(dirPath)
                // A saved path can vanish, for example when removable storage is taken out; then
                // fall back to the defaults below.
                if (!dir!!.exists()) {
                    dir = null
                }
            }

            if (dir == null) {
                // Default to built-in memory
                dir = getAvailableStorage(context).firstOrNull { !it.isRemovable }?.path
                if (dir == null) {
                    // Doesn't seem to have built-in storage?
                    dir = ContextCompat.getExternalFilesDirs(context, null).firstOrNull()
                }
            }
        }
        return dir
    }

    /**
     * Get the current storage used.
     */
    fun getCurrentStorage(context: Context): Storage? {
        val dir = getDir(context)
        return if (dir != null) storageFromDir(context, dir) else null
    }

    /**
     * Get the currently available storage devices.
     */
    fun getAvailableStorage(context: Context): List<Storage> {
        val ret = mutableListOf<Storage>()
        val dirs = ContextCompat.getExternalFilesDirs(context, null)
        // getExternalFilesDirs gives null entries for storage that is not currently available;
        // those are skipped.
        dirs.filterNotNull().forEach {
            val storage = storageFromDir(context, it)
            if (storage != null) {
                ret += storage
            }
        }
        return ret
    }

    /**
     * Create a Storage object from a directory/file.
     */
    private fun storageFromDir(context: Context, dir: File): Storage {
        var name = "Built-in"
        var removable = false
        // Before API 21 every directory is reported as built-in, so the move functions find no
        // removable storage and report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Environment.isExternalStorageRemovable(dir)) {
                name = "Removable"
                removable = true
            }
        }
        return Storage(name, dir, dir.freeSpace, removable)
    }

    /**
     * Move files from external or internal storage to removable storage.
     */
    fun moveFilesToRemovableStorage(context: Context, completion: (Boolean) -> Unit) {
        // Without write permission nothing is touched and the caller gets false straight away.
        if (!hasPermission(context)) {
            completion(false)
            return
        }

        val storages = getAvailableStorage(context)
        // Only the first built-in and the first removable directory are used; any further volumes
        // are ignored.
        val source = storages.firstOrNull { !it.isRemovable }
        val removable = storages.firstOrNull { it.isRemovable }
        if (source == null || removable == null) {
            // Nothing to do
            completion(false)
            return
        }

        // Move files
        moveFiles(context, source.path, removable.path) {
            // Only a finished copy switches the saved path. Clearing the cache makes the next
            // getDir read the path just saved in prefs instead of the old directory.
            if (it) {
                dir = null // Reset cached value
                updatePathInPrefs(context, removable.path.absolutePath)
            }
            completion(it)
        }
    }

    /**
     * Move files from removable storage to built-in storage.
     */
    fun moveFilesFromRemovableStorage(context: Context, completion: (Boolean) -> Unit) {
        if (!hasPermission(context)) {
            completion(false)
            return
        }

        val storages = getAvailableStorage(context)
        val removable = storages.firstOrNull { it.isRemovable }
        val dest = storages.firstOrNull { !it.isRemovable }
        if (removable == null || dest == null) {
            // Nothing to do
            completion(false)
            return
        }

        // Move files
        moveFiles(context, removable.path, dest.path) {
            if (it) {
                dir = null // Reset cached value
                updatePathInPrefs(context, dest.path.absolutePath)
            }
            completion(it)
        }
    }

    /**
     * Update the stored path.
     */
    fun updatePathInPrefs(context: Context, path: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(PREF, path).apply()
    }

    /**
     * Move files from source to destination.
     */
    private fun moveFiles(context: Context, source: File, dest: File, completion: (Boolean) -> Unit) {
        // Callers already check permission; this guards direct use of the move step.
        if (!hasPermission(context)) {
            // Shouldn't happen
            completion(false)
            return
        }

        // The completion runs on the UI thread, while the copy and delete run on CommonPool so
        // large trees don't block it.
        launch(UI) {
            var success = false
            // Offload work to background thread
            withContext(CommonPool) {
                // The source is cleared only after the whole copy succeeded, so a failed copy
                // leaves the original files in place.
                if (copyDirectory(source, dest)) {
                    clearDirectory(source)
                    success = true
                }
            }
            completion(success)
        }
    }

    /**
     * Delete all files and directories in the specified directory.
     */
    fun clearDirectory(dir: File) {
        // Only the contents are deleted; dir itself stays so it can be reused as a target.
        dir.list().forEach {
            File(dir, it).deleteRecursively()
        }
    }

    /**
     * Copy contents of directory to another.
     */
    fun copyDirectory(source: File, dest: File): Boolean {
        return try {
            // Existing files with the same names in dest are overwritten.
            source.copyRecursively(dest, true)
            true
        } catch (ex: IOException) {
            // Only IOException is reported as failure; a partial copy may remain in dest.
            false
        }
    }

    /**
     * Check if we have permission to write to storage.
     */
    fun hasPermission(context: Context): Boolean {
        val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
        return EasyPermissions.hasPermissions(context, perm)
    }

    /**
     * Request permission required to work with external storage.
     * @return If asked or not
     */
    fun requestPermissionIfNeeded(activity: Activity): Boolean {
        val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (!EasyPermissions.hasPermissions(activity, perm)) {
            // RC_PERM identifies this request when the permission result comes back to the
            // activity.
            EasyPermissions.requestPermissions(activity, "PERMISSION", RC_PERM, perm)
            return true
        }
        // Permission is already held, so no dialog is shown.
        return false
    }
}
