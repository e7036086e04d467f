/*
 * Gives read-only lookups into a bundled SQLite drug database. On first use the constructor copies
 * the asset into app storage through AtomicFile, then opens it read-only. search and level both
 * query that one connection, so close must come after the last lookup.
 */
package es.renretia.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import java.io.File

class InteractionStore(context: Context) {
    private val db: SQLiteDatabase

    init {
        val file = File(context.filesDir, "ddinter-v1.sqlite")
        // Copy the bundled database out of the assets on first use.
        if (!file.exists()) {
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                context.assets.open("ddinter.sqlite").use { input -> input.copyTo(output) }
                atomic.finishWrite(output)
            } catch (error: Exception) {
                // Discards the partial temporary file, so a later start copies again from scratch.
                atomic.failWrite(output)
                throw error
            }
        }
        db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
    }

    fun search(query: String): List<ReferenceDrug> {
        // The text is matched as a substring of name. For example, "50%" is bound as "%50\%%".
        // Results are capped at 40 rows, sorted ignoring case.
        val aliasQuery = ReferenceAliases.query(query)
        // Escape LIKE wildcards so the text is matched literally.
        val escaped = aliasQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return db.rawQuery(
            "SELECT id,name FROM drug WHERE name LIKE ? ESCAPE '\\' ORDER BY name COLLATE NOCASE LIMIT 40",
            arrayOf("%$escaped%")
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(ReferenceDrug(cursor.getString(0), cursor.getString(1)))
            }
        }
    }

    fun level(first: String, second: String): String? {
        // Pairs are looked up with their ids in sorted order.
        val ordered = listOf(first, second).sorted()
        return db.rawQuery(
            "SELECT level FROM pair WHERE a=? AND b=?",
            ordered.toTypedArray()
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    fun close() = db.close()
}
