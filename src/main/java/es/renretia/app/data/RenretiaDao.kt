package es.renretia.app.data

import kotlinx.coroutines.flow.Flow

/**
 * The watch* methods return Flows for observing data, while the suspend methods read a single
 * snapshot.
 */
interface RenretiaDao {
    fun watchMedications(): Flow<List<Medication>>

    suspend fun medications(): List<Medication>

    suspend fun schedules(): List<Schedule>

    /**
     * Nullable, so callers must handle the case where no preferences row exists yet.
     */
    fun watchPreferences(): Flow<Preferences?>
    suspend fun preferences(): Preferences?
    suspend fun insertOccurrence(row: Occurrence): Long
    suspend fun putOccurrence(row: Occurrence)
    suspend fun occurrence(id: String): Occurrence?

    suspend fun putMedication(row: Medication)
    suspend fun putSchedule(row: Schedule)
    suspend fun deleteFuture(scheduleId: String, after: Long)
    suspend fun putPreferences(row: Preferences)
    suspend fun clearMedications()
    suspend fun clearSchedules()
    suspend fun clearPreferences()
    suspend fun clearOccurrences()

    fun watchOccurrences(): Flow<List<Occurrence>>

    suspend fun occurrences(): List<Occurrence>

    fun watchSchedules(): Flow<List<Schedule>>
}
