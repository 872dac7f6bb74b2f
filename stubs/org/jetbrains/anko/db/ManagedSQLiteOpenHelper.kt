// Stand-in for anko-sqlite's ManagedSQLiteOpenHelper (org.jetbrains.anko.db), written for this
// project's callers: an SQLiteOpenHelper whose use {} shares one open database between callers.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var db: SQLiteDatabase? = null

    /**
     * Runs f on the writable database. The database stays open while any use {} is running and
     * is closed when the last one ends.
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        val current = db
        if (current != null && current.isOpen) {
            return current
        }
        val opened = writableDatabase
        db = opened
        return opened
    }

    @Synchronized
    private fun closeDatabase() {
        openCount--
        if (openCount == 0) {
            db?.close()
            db = null
        }
    }
}
