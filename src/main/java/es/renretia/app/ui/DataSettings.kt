/*
 * Wraps the data backup controls in a settings section titled for the user's data, passing the
 * export and restore launchers and the shared busy flag straight through.
 */
package es.renretia.app.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.DataSettings(
    export: ManagedActivityResultLauncher<String, Uri?>,
    restore: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busy: MutableState<Boolean>,
) {
    SettingsSection("Tus datos") {
        DataSettingsContent(export, restore, busy)
    }
}
