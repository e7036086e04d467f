package es.renretia.app.ui

import android.content.Context
import android.net.Uri

/**
 * Throws IllegalStateException when no output stream can be opened for uri.
 */
internal suspend fun writeBackupFile(vm: RenretiaViewModel, context: Context, uri: Uri) {
    val json = vm.exportData()
    // "wt" truncates any previous content of the file
    context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { it.write(json) }
        ?: error("No se puede escribir en ese archivo.")
}
