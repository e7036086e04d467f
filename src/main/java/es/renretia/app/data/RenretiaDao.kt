/*
 * Room access to the app tables. Flow queries re-emit whenever their table changes, while suspend
 * ones read or write once. Preferences live in a single row with id 1.
 */
package es.renretia.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RenretiaDao {
    @Query("SELECT * FROM medications ORDER BY name COLLATE NOCASE")
    fun watchMedications(): Flow<List<Medication>>

    @Query("SELECT * FROM medications")
    suspend fun medications(): List<Medication>

    @Query("SELECT * FROM schedules")
    suspend fun schedules(): List<Schedule>

    /**
     * Emits null until a preferences row with id 1 exists.
     */
    @Query("SELECT * FROM preferences WHERE id = 1")
    fun watchPreferences(): Flow<Preferences?>
    @Query("SELECT * FROM preferences WHERE id = 1")
    suspend fun preferences(): Preferences?
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOccurrence(row: Occurrence): Long
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOccurrences(rows: List<Occurrence>)
    /**
     * REPLACE overwrites the whole row with this id, unlike the IGNORE inserts above.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putOccurrence(row: Occurrence)
    @Query("SELECT * FROM occurrences WHERE id = :id")
    suspend fun occurrence(id: String): Occurrence?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMedication(row: Medication)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSchedule(row: Schedule)
    /**
     * Removes only this schedule's pending rows due at or after the given time. Rows with any
     * other status, and earlier rows, stay.
     */
    @Query("DELETE FROM occurrences WHERE scheduleId = :scheduleId AND scheduledAt >= :after AND status = :pending")
    suspend fun deleteFuture(scheduleId: String, after: Long, pending: DoseStatus = DoseStatus.PENDING)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPreferences(row: Preferences)
    @Query("DELETE FROM medications")
    suspend fun clearMedications()
    @Query("DELETE FROM schedules")
    suspend fun clearSchedules()
    @Query("DELETE FROM preferences")
    suspend fun clearPreferences()
    @Query("DELETE FROM occurrences")
    suspend fun clearOccurrences()

    @Query("SELECT * FROM occurrences ORDER BY scheduledAt")
    fun watchOccurrences(): Flow<List<Occurrence>>

    @Query("SELECT * FROM occurrences ORDER BY scheduledAt")
    suspend fun occurrences(): List<Occurrence>

    @Query("SELECT * FROM schedules")
    fun watchSchedules(): Flow<List<Schedule>>
}
