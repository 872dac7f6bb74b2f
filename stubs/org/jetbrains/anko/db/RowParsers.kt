// Stand-in for anko-sqlite's MapRowParser and parseList (org.jetbrains.anko.db), written for this
// project's callers. Each row arrives as a column-name map; INTEGER columns arrive as Long, REAL
// as Double, TEXT as String, BLOB as ByteArray and NULL as null.
package org.jetbrains.anko.db

import android.database.Cursor

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/**
 * The cursor is left open here; anko's parseList closes it.
 */
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val rows = ArrayList<T>(count)
    while (moveToNext()) {
        val columns = HashMap<String, Any?>()
        for (i in 0 until columnCount) {
            columns[getColumnName(i)] = when (getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                Cursor.FIELD_TYPE_STRING -> getString(i)
                Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                else -> null
            }
        }
        rows.add(parser.parseRow(columns))
    }
    return rows
}
