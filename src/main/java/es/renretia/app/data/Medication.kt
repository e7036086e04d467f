/*
 * Room row for a medication. A new instance gets a random UUID string id unless one is passed in.
 */
package es.renretia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "medications")
data class Medication(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val dose: String = "",
    val notes: String = "",
    val active: Boolean = true,
    val archived: Boolean = false,
    val sound: String = "",
    val vibrate: Boolean = true,
)
