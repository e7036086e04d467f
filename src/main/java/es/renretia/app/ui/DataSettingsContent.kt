/*
 * Renders the backup controls: an explanatory text, an export button that launches a save request
 * with a dated file name, and a restore button that launches a file picker for several MIME types.
 * Both launchers come from the caller, which handles the chosen Uri. The shared busy flag stops a
 * second operation from starting while one runs.
 */
package es.renretia.app.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

@Composable
fun ColumnScope.DataSettingsContent(
    export: ManagedActivityResultLauncher<String, Uri?>,
    restore: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busy: MutableState<Boolean>,
) {
    Text(
        "Tu medicación se guarda en este teléfono, sin cuenta. El catálogo y los prospectos se descargan de AEMPS; una vez guardados se consultan sin conexión.",
    )
    // While busy, the label changes and the button is disabled, so the export launcher cannot fire
    // twice.
    MainButton(
        if (busy.value) "Procesando…" else "Exportar copia de seguridad",
        enabled = !busy.value,
        icon = Icons.Outlined.FileUpload,
    ) {
        // LocalDate prints as ISO, giving a name like Renretia-YYYY-MM-DD.json.
        export.launch("Renretia-${LocalDate.now()}.json")
    }
    // Unlike export, this button stays enabled while busy; the click handler checks the flag
    // instead.
    SecondaryButton(
        "Recuperar una copia",
        icon = Icons.Outlined.FileDownload,
    ) {
        // Ignored while an export or restore is still running
        if (!busy.value) restore.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
    }
    Text(
        "La copia incluye tu medicación y tu historial en texto legible. Guárdala en un lugar privado. Al recuperar una copia, se reemplazan los datos actuales; los aplazamientos de esa copia se descartan.",
        style = MaterialTheme.typography.bodyMedium,
    )
}
