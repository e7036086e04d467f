package es.renretia.app.data

import androidx.room.RoomDatabase

/**
 * Abstract because Room generates the implementation, and dao() is the only data-access entry
 * point.
 */
abstract class RenretiaDatabase : RoomDatabase() {
    abstract fun dao(): RenretiaDao
}
