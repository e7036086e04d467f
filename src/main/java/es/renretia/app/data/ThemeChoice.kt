package es.renretia.app.data

/** Apariencia elegible. SYSTEM sigue al sistema; LIGHT/DARK la fijan. */
enum class ThemeChoice { SYSTEM, LIGHT, DARK }
