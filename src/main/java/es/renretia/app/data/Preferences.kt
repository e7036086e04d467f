/*
 * Holds the user's settings as a Room entity stored in the preferences table.
 */
package es.renretia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because id defaults to 1, every row built without an explicit id shares the same primary key.
 */
@Entity(tableName = "preferences")
data class Preferences(
    @PrimaryKey val id: Int = 1,
    val userName: String = "",
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val textScale: Float = 1f,
    val simpleMode: Boolean = false,
    val sound: String = "",
    val vibrate: Boolean = true,
    val lockPrivacy: Boolean = false,
)
