/*
 * Exports a backup from the UI: raises the busy flag, writes the file on the IO dispatcher, then
 * reports the result in a snackbar.
 */
package es.renretia.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackupFlow(
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    vm: RenretiaViewModel,
    context: Context,
    uri: Uri,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            writeBackupFile(vm, context, uri)
        }
        snackbar.showSnackbar("Copia de seguridad guardada")
    } catch (e: Exception) {
        // Only an IllegalArgumentException's own message reaches the user; any other failure gets
        // a generic hint to choose another location.
        val message = if (e is IllegalArgumentException) {
            e.message ?: "La copia no se puede exportar."
        } else {
            "No se pudo exportar. Elige otra ubicación."
        }
        snackbar.showSnackbar(message)
    } finally {
        busy.value = false
    }
}
