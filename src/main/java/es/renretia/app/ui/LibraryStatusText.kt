/*
 * Shows whether the leaflet is stored offline, with its download date when it is, followed by the
 * latest status message.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LibraryStatusText(
    private val leaflet: MutableState<String?>,
    private val leafletDate: MutableState<String>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        Text(
            if (leaflet.value == null) "Este prospecto aún no está guardado. La primera descarga necesita conexión."
            else "Disponible sin conexión · descargado ${leafletDate.value}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The status line appears only when the status holds text, such as the download failure
        // message.
        if (status.value.isNotBlank()) Text(status.value)
    }
}
