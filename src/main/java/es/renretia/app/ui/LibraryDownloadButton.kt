/*
 * Composable list-item button that launches a leaflet download in the given scope and reflects
 * progress through the shared busy state. The click lambda is remembered per scope, library and
 * entry, so recomposition reuses it.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LibraryDownloadButton(
    private val scope: CoroutineScope,
    private val library: CimaLibrary,
    private val entry: CatalogEntry,
    private val busy: MutableState<Boolean>,
    private val leaflet: MutableState<String?>,
    private val status: MutableState<String>,
    private val leafletDate: MutableState<String>,
    private val entries: MutableState<List<CatalogEntry>>,
    private val date: MutableState<String>,
    private val saved: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        val onClick = remember<() -> Unit>(scope, library, entry) {
            {
                scope.launch { downloadLeafletAndReload(library, entry, busy, status, leaflet, leafletDate, entries, date, saved) }
            }
        }
        // Disabled while busy so a second tap cannot start a parallel download; the label checks
        // busy first, then whether a leaflet is already saved.
        MainButton(
            if (busy.value) "Descargando…" else if (leaflet.value == null) "Guardar prospecto sin conexión" else "Actualizar prospecto",
            enabled = !busy.value,
            onClick = onClick,
        )
    }
}
