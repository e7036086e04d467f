/*
 * Room database over four entity tables at schema version 2, with Converters registered for column
 * types; dao returns the one access interface.
 */
package es.renretia.app.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [Medication::class, Schedule::class, Occurrence::class, Preferences::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class)
abstract class RenretiaDatabase : RoomDatabase() {
    abstract fun dao(): RenretiaDao
}
