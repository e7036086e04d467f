/*
 * Moves the schema from version 1 to 2 by adding lockPrivacy, set to 0 on existing rows.
 */
package es.renretia.app.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE preferences ADD COLUMN lockPrivacy INTEGER NOT NULL DEFAULT 0")
    }
}
