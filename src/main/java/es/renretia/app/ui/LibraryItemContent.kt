package es.renretia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cards de los medicamentos de la biblioteca offline. */
private fun LazyListScope.LibraryItemContent(
    items: List<CatalogEntry>,
    scope: CoroutineScope,
    library: CimaLibrary,
    selected: MutableState<CatalogEntry?>,
    status: MutableState<String?>,
    leaflet: MutableState<String?>,
    leafletDate: MutableState<String?>,
    saved: MutableState<Set<String>>,
) {
    items(items) { result ->
        val onClick = remember(scope, result, library) {
            {
                // Earlier leaflet, date and error are cleared first so another entry's text never
                // shows under this selection; for non-local entries they stay null.
                selected.value = result
                status.value = null
                leaflet.value = null
                leafletDate.value = null
                if (result.isLocal) {
                    scope.launch {
                        // A failed read leaves leaflet and date null and only sets the status
                        // message.
                        runCatching {
                            leaflet.value = library.leafletText(result)
                            // The date is written after the text, so it appears only when the read
                            // succeeded.
                            leafletDate.value = result.state
                        }.onFailure {
                            status.value = "No puedo leer el prospecto guardado."
                        }
                    }
                }
            }
        }
        OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(result.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Nº registro: ${result.registrationNumber}  ·  Prospecto en S${result.state}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Saved status is matched by stableKey(), so the badge follows saved.value on
                // recomposition.
                if (result.stableKey() in saved.value) {
                    Text("guardado offline", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
