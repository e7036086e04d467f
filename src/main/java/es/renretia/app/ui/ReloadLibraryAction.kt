package es.renretia.app.ui

import androidx.compose.runtime.MutableState

import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary

import kotlinx.coroutines.CoroutineScope

/** Publishes the already loaded list and saved ids into the screen state. */
internal fun CoroutineScope.reloadLibrary(
    list: List<CatalogEntry>,
    library: CimaLibrary,
    savedIds: Set<String>,
    entries: MutableState<List<CatalogEntry>>,
    libraryDate: MutableState<String>,
    saved: MutableState<Set<String>>,
) {
    // Nothing is launched here; the states are written directly, and the date is read from library
    // at call time.
    entries.value = list
    libraryDate.value = library.date()
    saved.value = savedIds
}
