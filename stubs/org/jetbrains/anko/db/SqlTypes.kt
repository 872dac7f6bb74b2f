// Stand-in for anko-sqlite's column types (org.jetbrains.anko.db), written for this project's
// callers: INTEGER and TEXT, made stricter with PRIMARY_KEY and UNIQUE through +.
package org.jetbrains.anko.db

class SqlType(val definition: String) {
    operator fun plus(modifier: SqlTypeModifier): SqlType = SqlType("$definition ${modifier.modifier}")
}

class SqlTypeModifier(val modifier: String)

val INTEGER: SqlType = SqlType("INTEGER")
val TEXT: SqlType = SqlType("TEXT")

val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifier("PRIMARY KEY")
val UNIQUE: SqlTypeModifier = SqlTypeModifier("UNIQUE")
