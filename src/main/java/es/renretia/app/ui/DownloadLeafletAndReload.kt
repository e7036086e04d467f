/*
 * Downloads one entry's leaflet and then reloads the leaflet text, its date, the entry list, the
 * catalog date and the saved IDs into Compose state, so every read follows the new download. The
 * busy flag brackets the run, and the status is cleared first and set only on failure.
 */
package es.renretia.app.ui

import androidx.compose.runtime.MutableState
import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadLeafletAndReload(
    library: CimaLibrary,
    entry: CatalogEntry,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    leaflet: MutableState<String?>,
    leafletDate: MutableState<String>,
    entries: MutableState<List<CatalogEntry>>,
    date: MutableState<String>,
    saved: MutableState<Set<String>>,
) {
    busy.value = true
    status.value = ""
    try {
        library.downloadLeaflet(entry)
        leaflet.value = withContext(Dispatchers.IO) { library.leaflet(entry) }
        leafletDate.value = library.leafletDate(entry)
        entries.value = library.entries()
        date.value = library.date()
        saved.value = library.savedIds()
    } catch (error: Exception) {
        // Cancellation must propagate instead of being reported as a download failure
        if (error is CancellationException) throw error
        // Any exception other than cancellation lands here, including one from a reload step after
        // a successful download, so some states may already hold new values.
        status.value = "No se pudo descargar desde AEMPS. Comprueba la conexión y vuelve a intentarlo."
    } finally {
        busy.value = false
    }
}
