/*
 * Value record holding one registration's name, lab, national codes and ingredients.
 */
package es.renretia.app.data

data class CatalogEntry(
    val registration: String,
    val name: String,
    val lab: String,
    val nationalCodes: List<String>,
    val ingredients: String = "",
)
