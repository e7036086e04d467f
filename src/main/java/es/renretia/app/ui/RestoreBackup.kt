/*
 * Restores a backup in two steps. The Uri overload reads and parses the file on the IO dispatcher,
 * shows a summary and keeps the raw JSON pending, and the text overload passes text to
 * restoreData. The busy flag is cleared in finally, even on failure.
 */
package es.renretia.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(viewModel: RenretiaViewModel, text: String) {
    viewModel.restoreData(text)
}

internal suspend fun restoreBackup(
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    backupSummary: MutableState<String?>,
    pendingJson: MutableState<String?>,
) {
    busy.value = true
    try {
        val json = withContext(Dispatchers.IO) { readBackupText(context, uri) }
        val backup = withContext(Dispatchers.IO) { parseBackup(json) }
        // Archived medications are left out, so a backup with three medications, one archived, and
        // ten occurrences reads "2 medicamentos y 10 tomas."
        val medications = backup.medications.count { !it.archived }
        backupSummary.value = "$medications medicamentos y ${backup.occurrences.size} tomas."
        // Reached only after parsing succeeds, so a file that fails to parse never becomes
        // pending.
        pendingJson.value = json
    } catch (error: Exception) {
        snackbar.showSnackbar("El archivo no es una copia válida de myMeds o supera 50 MB.")
    } finally {
        busy.value = false
    }
}
