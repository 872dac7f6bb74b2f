/*
 * Turns one database row, given as a map from column name to value, into a MagnusDbResource. Each
 * column is read by name and cast to its field's type with a safe cast, so a missing or
 * differently typed value leaves that field null instead of throwing.
 */
package uk.co.lanbetro.core.modules.updater

import org.jetbrains.anko.db.MapRowParser
import java.util.Date

public class DbResourceRowParser : MapRowParser<MagnusDbResource> {

    fun string(columns: Map<String, Any?>, key: String) = columns[key] as? String
    /**
     * The column holds epoch milliseconds as a Long, which become a Date.
     */
    fun date(columns: Map<String, Any?>, key: String) = (columns[key] as? Long)?.let { Date(it) }
    fun long(columns: Map<String, Any?>, key: String) = columns[key] as? Long

    override fun parseRow(columns: Map<String, Any?>): MagnusDbResource {
        return MagnusDbResource().apply {
            path = string(columns, "path")
            magnusId = string(columns, "magnusId")
            type = string(columns, "type")
            size = long(columns, "size")
            lastUpdated = date(columns, "lastUpdated")
            parent = string(columns, "parent")
            action = string(columns, "action")
            section = string(columns, "section")
            url = string(columns, "url")
        }
    }

}
