/*
 * Builds the settings screen as a scrolling list of section items, and moves backups between the
 * app and user-picked files. Export runs through a create-document picker whose URI goes to
 * exportBackupFlow in a coroutine. Import runs in two steps: the open-document picker hands the
 * URI to restoreBackup along with the summary and pending holders, and a non-null pending text
 * then raises a confirmation dialog. Only confirming passes that text to restoreBackupFlow. The
 * busy flag is shared by both flows and the data section.
 */
package es.renretia.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import es.renretia.app.data.BackupCodec
import es.renretia.app.data.Preferences
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    vm: RenretiaViewModel,
    state: UiState,
    snackbar: SnackbarHostState,
    history: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pref: Preferences = state.preferences
    // Keyed on the stored name, so a changed preference resets the field, while the saveable state
    // lets edits survive recreation.
    val userName = rememberSaveable(pref.userName) { mutableStateOf(pref.userName) }
    // Not saveable, so after recreation the slider value falls back to the stored scale.
    val textScale = remember(pref.textScale) { mutableFloatStateOf(pref.textScale) }
    // The raw holder goes to restoreBackup, and the delegate below reads and clears it for the
    // dialog.
    val pending = remember { mutableStateOf<String?>(null) }
    var pendingImport by pending
    // Starts as an empty string rather than null, so the dialog text never prints "null" before a
    // summary is set.
    val summary = remember { mutableStateOf<String?>("") }
    val pendingSummary by summary
    // One flag is handed to both backup flows and to DataSettings, so they all see the same
    // in-progress state.
    val busy = remember { mutableStateOf(false) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch { exportBackupFlow(snackbar, busy, vm, context, uri) }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Nothing is restored yet. The text is only held here until the user confirms in the
        // dialog, which shows the summary of a backup that decoded.
        scope.launch { restoreBackup(snackbar, busy, context, uri, summary, pending) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { SettingsHeader() }
        item { with(UserNameItem(userName, pref, vm)) { invoke() } }
        item { with(SimpleModeItem(textScale, vm, pref, history)) { invoke() } }
        item { ThemeSettings(vm, pref) }
        item { DefaultAlertSettings(pref, vm) }
        item { PrivacySettings(pref, vm) }
        item { SettingsDivider() }
        item { DataSettings(exportLauncher, importLauncher, busy) }
        item { AboutSettings() }
    }
    // The dialog stays on screen for as long as pending text exists. Dismissing or cancelling
    // clears it, and nothing is restored.
    pendingImport?.let {
        AlertDialog(
            onDismissRequest = { pendingImport = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingImport = null
                        scope.launch { restoreBackupFlow(snackbar, busy, vm, it) }
                    }
                ) {
                    ImportConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingImport = null }) {
                    CancelLabel()
                }
            },
            title = { ImportTitle() },
            text = {
                Text(
                    "$pendingSummary\nSe reemplazarán todos tus datos actuales. Exporta antes una copia si quieres conservarlos. Después revisa los permisos y los tonos de este teléfono."
                )
            },
        )
    }
}

@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Gives every section the same rounded card, with a faint outline and a title above the
    // caller's content.
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * Throws IllegalStateException when the resolver gives no stream, and IllegalArgumentException
 * from require once the size cap would be passed.
 */
internal fun readBackup(context: Context, uri: Uri): String {
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("No se puede abrir el archivo")
    // use closes the stream even when require throws partway through.
    return stream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            // Backups larger than 50 MiB are rejected.
            require(output.size() + read <= BackupCodec.MAX_BYTES)
            output.write(buffer, 0, read)
        }
        // Decoding the whole buffer at once keeps multibyte UTF-8 characters that span two chunks
        // intact.
        output.toString(Charsets.UTF_8.name())
    }
}
