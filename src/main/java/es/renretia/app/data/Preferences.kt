package es.renretia.app.data

/**
 * Every field has a default, so Preferences() yields a complete settings record.
 */
data class Preferences(
    val id: Int = 1,
    val userName: String = "",
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val textScale: Float = 1f,
    val simpleMode: Boolean = false,
    val sound: String = "",
    val vibrate: Boolean = true,
    val lockPrivacy: Boolean = false,
)
