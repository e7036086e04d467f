/*
 * Room row for one scheduled dose. It holds its own name, dose, notes, sound and vibrate fields
 * beside scheduleId and medicationId. It starts PENDING, unconfirmed, unsnoozed and not notified.
 */
package es.renretia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "occurrences")
data class Occurrence(
    @PrimaryKey val id: String,
    val scheduleId: String,
    val medicationId: String,
    val name: String,
    val dose: String,
    val notes: String,
    val sound: String,
    val vibrate: Boolean,
    val day: Long,
    val minuteOfDay: Int,
    val scheduledAt: Long,
    val status: DoseStatus = DoseStatus.PENDING,
    val confirmedAt: Long? = null,
    val snoozedUntil: Long? = null,
    val notified: Boolean = false,
    val generation: Int = 0,
)
