package es.renretia.app.data

import java.util.UUID

/**
 * Leaving id out generates a fresh random UUID, while copy() keeps the existing one.
 */
data class Medication(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val dose: String = "",
    val notes: String = "",
    val active: Boolean = true,
    val archived: Boolean = false,
    val sound: String = "",
    val vibrate: Boolean = true,
)
