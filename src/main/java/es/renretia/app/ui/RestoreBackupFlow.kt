/*
 * Restores app data from backup text on the IO dispatcher while the busy flag is set, then reports
 * the outcome in a snackbar.
 */
package es.renretia.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackupFlow(
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    vm: RenretiaViewModel,
    text: String,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            restoreBackup(vm, text)
        }
        snackbar.showSnackbar("Datos recuperados. Revisa los permisos y los sonidos.")
    } catch (e: Exception) {
        // Every exception gets this same message, whatever its cause.
        snackbar.showSnackbar("No se pudo recuperar la copia.")
    } finally {
        busy.value = false
    }
}
