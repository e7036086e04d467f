/*
 * Filters catalog entries by an optional saved-only flag and a free-text query, normalizing both
 * sides with the same function.
 */
package es.renretia.app.ui

import androidx.compose.runtime.MutableState
import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.normalized

fun filterLibraryEntries(
    query: MutableState<String>,
    entries: MutableState<List<CatalogEntry>>,
    savedOnly: MutableState<Boolean>,
    saved: MutableState<Set<String>>,
): List<CatalogEntry> {
    val normalizedQuery = normalized(query.value)
    // A blank query passes every entry, and the lazy sequence stops after the first 100 matches in
    // list order.
    return entries.value.asSequence()
        .filter { entry ->
            (!savedOnly.value || entry.registration in saved.value) &&
                (normalizedQuery.isBlank() || normalized("${entry.name} ${entry.ingredients} ${entry.nationalCodes.joinToString()}").contains(normalizedQuery))
        }
        .take(100)
        .toList()
}
