// Stand-in for anko-sqlite's SQLiteDatabase extensions (org.jetbrains.anko.db), written for this
// project's callers: createTable, insert, update/select with whereArgs, and delete. A where clause
// names its values as {name}; each is bound as an SQL parameter, never pasted into the SQL.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString(", ") { "`${it.first}` ${it.second.definition}" }
    execSQL("CREATE TABLE $ifNotExistsText`$tableName`($columnsText)")
}

/**
 * Returns the new row id, or -1 when the row could not be inserted (for example a UNIQUE clash).
 */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    return insert(tableName, null, toContentValues(values))
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder {
    return UpdateQueryBuilder(this, tableName, values)
}

/**
 * Returns the number of rows deleted. An empty where clause deletes every row.
 */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val where = WhereClause(whereClause, args)
    return delete(tableName, if (whereClause.isEmpty()) null else where.sql, where.args)
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder {
    return SelectQueryBuilder(this, tableName)
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: WhereClause? = null

    /**
     * A second call replaces the first here; anko throws AnkoException.
     */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = WhereClause(select, args)
        return this
    }

    /**
     * Returns the number of rows changed.
     */
    fun exec(): Int {
        return db.update(tableName, toContentValues(values), where?.sql, where?.args)
    }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var where: WhereClause? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        where = WhereClause(select, args)
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, null, where?.sql, where?.args, null, null, null)
        try {
            return cursor.f()
        } finally {
            cursor.close()
        }
    }
}

/**
 * Turns "a = {x} and b = {y}" into "a = ? and b = ?" with the values of x and y in order.
 */
private class WhereClause(text: String, namedArgs: Array<out Pair<String, Any>>) {
    val sql: String
    val args: Array<String>

    init {
        val byName = namedArgs.toMap()
        val ordered = ArrayList<String>()
        sql = Regex("\\{([^}]+)\\}").replace(text) { match ->
            val name = match.groupValues[1]
            val value = byName[name] ?: throw IllegalStateException("Can't find a value for the argument $name")
            ordered.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
            "?"
        }
        args = ordered.toTypedArray()
    }
}

private fun toContentValues(values: Array<out Pair<String, Any?>>): ContentValues {
    val contentValues = ContentValues()
    for ((key, value) in values) {
        when (value) {
            null -> contentValues.putNull(key)
            is Boolean -> contentValues.put(key, if (value) 1L else 0L)
            is Int -> contentValues.put(key, value)
            is Long -> contentValues.put(key, value)
            is Short -> contentValues.put(key, value)
            is Byte -> contentValues.put(key, value)
            is Double -> contentValues.put(key, value)
            is Float -> contentValues.put(key, value)
            is String -> contentValues.put(key, value)
            is ByteArray -> contentValues.put(key, value)
            else -> throw IllegalArgumentException("Unsupported value type for column $key: ${value.javaClass.name}")
        }
    }
    return contentValues
}
