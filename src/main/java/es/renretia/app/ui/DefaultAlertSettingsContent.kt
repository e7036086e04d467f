/*
 * Shows the default tone, alarm volume and vibration controls; each change copies the given
 * preferences with one field replaced and sends the whole result to the view model.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import es.renretia.app.data.Preferences

@Composable
fun ColumnScope.DefaultAlertSettingsContent(preferences: Preferences, viewModel: RenretiaViewModel) {
    Text(
        "Se usarán al añadir un medicamento nuevo. Puedes cambiarlos en cada medicamento.",
        style = MaterialTheme.typography.bodyMedium,
    )
    // Because the whole copied object is sent, preferences must be the current value, or a change
    // here would overwrite the other fields with stale ones.
    ToneControl(preferences.sound) { viewModel.preferences(preferences.copy(sound = it)) }
    AlarmVolumeControl()
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        Text("Vibración", Modifier.weight(1f))
        Switch(preferences.vibrate, { viewModel.preferences(preferences.copy(vibrate = it)) })
    }
}
