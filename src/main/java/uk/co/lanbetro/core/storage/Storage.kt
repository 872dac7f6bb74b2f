/*
 * Holds one storage location's name, directory, free space and removability.
 */
package uk.co.lanbetro.core.storage

import java.io.File

class Storage(val name: String, val path: File, val freeSpace: Long, val isRemovable: Boolean)
