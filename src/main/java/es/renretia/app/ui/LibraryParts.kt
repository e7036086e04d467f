/*
 * Pieces of the medicine library screen, working on MutableState holders owned by the caller. The
 * header and the detail card show one selected catalogue entry. The search side has the download
 * button, the catalogue status, the saved-only filter, the empty state and the source note.
 * LibraryDownloadRow runs the catalogue download in the scope it is given and writes progress into
 * the status holder. It then calls reload, while busy keeps the button disabled.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LibraryHeader(selected: MutableState<CatalogEntry?>) {
    // Setting the selection to null is this button's only effect.
    TextButton({ selected.value = null }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
        Text("Volver a la búsqueda")
    }
}

@Composable
fun LibraryEntryDetail(entry: CatalogEntry) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(entry.name, style = MaterialTheme.typography.titleLarge)
            if (entry.lab.isNotBlank()) Text("Laboratorio: ${entry.lab}")
            if (entry.ingredients.isNotBlank()) Text("Principios activos: ${entry.ingredients}")
            // The registration number is always shown; lab, ingredients and national codes only
            // when present, with codes joined by commas.
            Text("Nº registro: ${entry.registration}")
            if (entry.nationalCodes.isNotEmpty()) Text("Código nacional: ${entry.nationalCodes.joinToString()}")
        }
    }
}

@Composable
fun LeafletBlock(text: String) = Text(text.trim(), style = MaterialTheme.typography.bodyMedium)

@Composable
fun LibrarySearchHeader() = Text("Biblioteca de medicamentos", style = MaterialTheme.typography.headlineMedium)

@Composable
fun LibraryIntro() = Text(
    "Busca en el catálogo de AEMPS y guarda los prospectos que necesites para leerlos sin conexión.",
    style = MaterialTheme.typography.bodyMedium,
)

/** Downloads the whole catalogue, showing "n de total presentaciones" as pages arrive. */
@Composable
fun LibraryDownloadRow(scope: CoroutineScope, library: CimaLibrary, busy: MutableState<Boolean>, status: MutableState<String>, reload: suspend () -> Unit) {
    MainButton(if (busy.value) "Descargando…" else "Descargar catálogo", enabled = !busy.value, icon = Icons.Outlined.CloudDownload) {
        // The download runs in the scope passed in, not one tied to this button.
        scope.launch {
            // busy is set inside the coroutine, so the button stays disabled until the finally
            // block.
            busy.value = true
            // Clears any earlier message before a new attempt.
            status.value = ""
            try {
                // Each progress report passes the count so far and the total to
                // setPresentationStatus along with the status holder.
                library.downloadCatalog { n, total -> setPresentationStatus(n, total, status) }
                // reload is skipped when downloadCatalog throws.
                reload()
            } catch (error: Exception) {
                // Cancellation is rethrown, so a cancelled download stops without showing the
                // failure message.
                if (error is CancellationException) throw error
                status.value = "No se pudo descargar el catálogo de AEMPS. Comprueba la conexión y vuelve a intentarlo."
            } finally {
                // Re-enables the button after success, failure or cancellation.
                busy.value = false
            }
        }
    }
}

@Composable
fun LibraryStatusRow(status: MutableState<String>, updated: MutableState<String>, entries: MutableState<List<CatalogEntry>>) {
    // A blank updated value is read as no saved catalogue; otherwise the date and the number of
    // entries are shown.
    Text(
        if (updated.value.isBlank()) "Aún no hay catálogo guardado."
        else "Catálogo del ${updated.value} · ${entries.value.size} presentaciones",
        style = MaterialTheme.typography.bodyMedium,
    )
    if (status.value.isNotBlank()) Text(status.value)
}

@Composable
fun LibraryFilterRow(showSaved: Boolean, saved: MutableState<Set<String>>, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The count covers all saved leaflets, whether or not the switch is on.
        Text("Solo prospectos guardados (${saved.value.size})", Modifier.weight(1f))
        Switch(showSaved, onChange)
    }
}

@Composable
fun LibraryEmptyState(entries: MutableState<List<CatalogEntry>>) = EmptyState(
    "Sin resultados",
    if (entries.value.isEmpty()) "Descarga el catálogo para buscar medicamentos." else "Prueba con otro nombre o principio activo.",
)

@Composable
fun LibraryFooter() = Text(
    "Fuente: CIMA, Agencia Española de Medicamentos y Productos Sanitarios.",
    style = MaterialTheme.typography.bodySmall,
)
