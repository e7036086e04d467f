/*
 * Settings building blocks. The theme and privacy controls save through the ViewModel by copying
 * the current Preferences with one field changed, so the other fields keep their values.
 * ToneControl maps a stored string onto three cases and uses the system ringtone picker to change
 * it through onChange. AlarmVolumeControl reads and sets the device alarm stream volume directly
 * and does not use Preferences.
 */
package es.renretia.app.ui

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import es.renretia.app.data.Preferences
import es.renretia.app.data.ThemeChoice

@Composable
fun SettingsHeader() {
    Text("Ajustes", style = MaterialTheme.typography.headlineMedium)
}

@Composable
fun SettingsDivider() = HorizontalDivider()

@Composable
fun AboutSettings() {
    SettingsSection("Acerca de myMeds") {
        Text("Recordatorios de medicación que funcionan sin cuenta y sin conexión.", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ImportTitle() = Text("¿Recuperar esta copia?")

@Composable
fun ImportConfirmLabel() = Text("Recuperar")

@Composable
fun CancelLabel() = Text("Cancelar")

@Composable
fun ThemeSettings(vm: RenretiaViewModel, pref: Preferences) {
    SettingsSection("Apariencia") {
        listOf(ThemeChoice.SYSTEM to "Según el sistema", ThemeChoice.LIGHT to "Claro", ThemeChoice.DARK to "Oscuro").forEach { (choice, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(pref.theme == choice) { vm.preferences(pref.copy(theme = choice)) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(pref.theme == choice, null)
                Text(label)
            }
        }
    }
}

@Composable
fun PrivacySettingsContent(pref: Preferences, vm: RenretiaViewModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Ocultar el nombre y la dosis mientras el teléfono está bloqueado", Modifier.weight(1f))
        // Same copy pattern as the theme rows: only lockPrivacy changes.
        Switch(pref.lockPrivacy, { vm.preferences(pref.copy(lockPrivacy = it)) })
    }
}

/** Default tone: "" is the alarm tone, "silent" none, anything else a picked ringtone URI. */
@Composable
fun ToneControl(sound: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // A cancelled picker returns a result code other than OK, which leaves the tone unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // The untyped getParcelableExtra is deprecated on newer API levels, hence the suppression.
        @Suppress("DEPRECATION")
        val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // The picker gives no URI when its silent entry is chosen, which is stored as "silent".
        onChange(uri?.toString() ?: "silent")
    }
    // getRingtone or getTitle can give null for a URI that no longer resolves, which falls back to
    // the generic label.
    val name = when (sound) {
        "" -> "Tono de alarma del teléfono"
        "silent" -> "Sin sonido"
        else -> RingtoneManager.getRingtone(context, Uri.parse(sound))?.getTitle(context) ?: "Tono elegido"
    }
    Text("Tono: $name")
    SecondaryButton("Elegir tono") {
        // Lists alarm tones with a silent entry and preselects the current pick; the default tone
        // and "silent" preselect nothing because they have no URI.
        picker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (sound == "" || sound == "silent") null else Uri.parse(sound)))
    }
    // Offered only when something other than the default alarm tone is set.
    if (sound != "") SecondaryButton("Usar el tono de alarma") { onChange("") }
}

/** The phone's alarm stream volume, which every reminder rings at. */
@Composable
fun AlarmVolumeControl() {
    // Draws nothing when the audio service is unavailable.
    val audio = LocalContext.current.getSystemService(AudioManager::class.java) ?: return
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
    // Seeded once from the current alarm volume; later changes made outside this screen are not
    // reflected while this state is remembered.
    val volume = remember { mutableFloatStateOf(audio.getStreamVolume(AudioManager.STREAM_ALARM).toFloat()) }
    Text("Volumen de la alarma: ${volume.floatValue.toInt()} de $max")
    // steps = max - 1 makes the slider snap to whole levels, e.g. max 7 gives 6 steps and 8
    // positions 0..7; the volume is written only when the drag ends, with no flags, so no system
    // volume UI appears.
    Slider(
        value = volume.floatValue,
        onValueChange = { volume.floatValue = it },
        valueRange = 0f..max.toFloat(),
        steps = (max - 1).coerceAtLeast(0),
        onValueChangeFinished = { audio.setStreamVolume(AudioManager.STREAM_ALARM, volume.floatValue.toInt(), 0) },
    )
}
