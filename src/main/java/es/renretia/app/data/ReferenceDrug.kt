package es.renretia.app.data

/** Fármaco de la base de interacciones: id y nombre en inglés tal como está guardado. */
data class ReferenceDrug(val id: String, val name: String) {
    val displayName: String get() = ReferenceAliases.display(name)
}
