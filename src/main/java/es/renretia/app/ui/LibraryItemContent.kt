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
internal fun LazyListScope.LibraryItemContent(
    items: List<CatalogEntry>,
    scope: CoroutineScope,
    library: CimaLibrary,
    selected: MutableState<CatalogEntry?>,
    status: MutableState<String>,
    leaflet: MutableState<String?>,
    leafletDate: MutableState<String>,
    saved: MutableState<Set<String>>,
) {
    // Lazy list keys must be unique. These three fields together have to tell every result apart.
    items(items, key = { it.registration + it.nationalCodes.joinToString() + it.name }) { result ->
        val onClick = remember(scope, result, library) {
            {
                // Earlier leaflet, date and error are cleared first so another entry's text never
                // shows under this selection; for entries without a saved leaflet they stay empty.
                selected.value = result
                status.value = ""
                leaflet.value = null
                leafletDate.value = ""
                if (result.registration in saved.value) {
                    scope.launch {
                        // A failed read leaves leaflet and date empty and only sets the status
                        // message.
                        runCatching {
                            leaflet.value = library.leaflet(result)
                            // The date is written after the text, so it appears only when the read
                            // succeeded.
                            leafletDate.value = library.leafletDate(result)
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
                    "Nº registro: ${result.registration}  ·  ${result.lab}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Saved status is matched by registration, so the badge follows saved.value on
                // recomposition.
                if (result.registration in saved.value) {
                    Text("guardado offline", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
