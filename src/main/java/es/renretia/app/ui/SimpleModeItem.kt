/*
 * Shows a settings section, as an item of a lazy list, that turns simple mode on or off, sets the
 * text scale, and opens the history while simple mode is on. The switch and the slider save
 * through viewModel.preferences, each with a copy of the given preferences that changes one field.
 * While the slider is dragged, textScale holds its value, so the label updates at once but nothing
 * is saved until the drag ends.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import es.renretia.app.data.Preferences

internal class SimpleModeItem(
    private val textScale: MutableFloatState,
    private val viewModel: RenretiaViewModel,
    private val preferences: Preferences,
    private val history: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection("Más fácil de usar") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Modo sencillo", style = MaterialTheme.typography.titleMedium)
                    Text("Texto más grande y acceso directo a tus tomas.", style = MaterialTheme.typography.bodyMedium)
                }
                Switch(
                    checked = preferences.simpleMode,
                    onCheckedChange = { viewModel.preferences(preferences.copy(simpleMode = it)) },
                )
            }
            // The percentage is truncated by toInt, so a scale of 1.2 reads "120 %".
            Text("Tamaño del texto: ${(textScale.floatValue * 100).toInt()} %")
            // A range of 1 to 1.4 with 3 steps gives five stops: 1.0, 1.1, 1.2, 1.3 and 1.4. Only
            // onValueChangeFinished saves, and it reads the latest textScale value.
            Slider(
                value = textScale.floatValue,
                onValueChange = { textScale.floatValue = it },
                valueRange = 1f..1.4f,
                steps = 3,
                onValueChangeFinished = {
                    viewModel.preferences(preferences.copy(textScale = textScale.floatValue))
                },
            )
            Text(
                "También se respeta el tamaño de letra configurado en Android.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The history button follows the saved simpleMode flag, so it appears only after the
            // switch's change has come back in preferences.
            if (preferences.simpleMode) {
                SecondaryButton("Abrir historial", onClick = history, icon = Icons.Outlined.CalendarMonth)
            }
        }
    }
}
