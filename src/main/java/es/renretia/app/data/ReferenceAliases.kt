package es.renretia.app.data

/** Nombres en español de principios activos, indexados por su nombre en inglés. */
object ReferenceAliases {

    /**
     * Keys are English names, values Spanish. query matches input against values only; "aspirina"
     * maps to Acetylsalicylic acid separately, and unmatched text comes back untrimmed.
     */
    private val names = mapOf(
        "Ibuprofen" to "Ibuprofeno",
        "Acetaminophen" to "Paracetamol",
        "Acetylsalicylic acid" to "\u00c1cido acetilsalic\u00edlico",
        "Warfarin" to "Warfarina",
    )

    /** Etiqueta de visualización "Español · Inglés" cuando hay alias conocido. */
    fun display(name: String): String =
        names[name]?.let { "$it \u00b7 $name" } ?: name

    /** Resuelve lo que escribe el usuario al nombre en inglés. */
    fun query(text: String): String =
        names.entries.firstOrNull { normalized(it.value) == normalized(text.trim()) }?.key
            ?: if (normalized(text.trim()) == "aspirina") "Acetylsalicylic acid" else text
}
