package es.renretia.app

import android.app.Application
import androidx.room.Room
import es.renretia.app.alarm.AlarmNotifier
import es.renretia.app.alarm.AlarmScheduler
import es.renretia.app.data.MIGRATION_1_2
import es.renretia.app.data.RenretiaDatabase
import es.renretia.app.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds the single Repository shared by the screens and the receivers. */
class RenretiaApplication : Application() {
    /** Outlives each receiver, so work started from goAsync can finish. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val repository: Repository by lazy {
        val db = Room.databaseBuilder(this, RenretiaDatabase::class.java, "renretia.db")
            .addMigrations(MIGRATION_1_2)
            .build()
        Repository(db, AlarmScheduler(this), AlarmNotifier(this))
    }
}
