package es.renretia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.util.UUID

/**
 * Regla de horario de un medicamento: una hora del día y su repetición.
 * En [weekdays], el bit 0 es el lunes.
 */
@Entity(tableName = "schedules")
data class Schedule(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val medicationId: String,
    val minuteOfDay: Int,
    val repeat: Repeat = Repeat.DAILY,
    val weekdays: Int = 0b1111111,
    val onceDay: Long = LocalDate.now().toEpochDay(),
    val startDay: Long = LocalDate.now().toEpochDay(),
    val createdAt: Long = System.currentTimeMillis(),
    /** Último día con las tomas de esta regla ya generadas. Por defecto, el día
     * anterior a startDay. */
    val generatedThrough: Long = startDay - 1,
    /** Switch de pausa. */
    val enabled: Boolean = true,
)
