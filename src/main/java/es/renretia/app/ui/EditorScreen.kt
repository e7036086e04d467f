/*
 * Form for creating or editing a medication and its schedule. It looks up the medication and its
 * enabled schedules by id and seeds saveable form fields from them. The user edits times as text,
 * the repeat mode, the weekdays, a one-off date and vibration. On save, the fields are validated
 * and the parsed values go to the view model. Pause/resume and deletion (behind a confirmation
 * dialog) exist only for a stored medication.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.renretia.app.data.Medication
import es.renretia.app.data.Repeat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** "8:30" or "08:30" as minutes of the day; null when it is not a time. */
private fun minuteOf(text: String): Int? =
    runCatching { LocalTime.parse(text.trim(), DateTimeFormatter.ofPattern("H:mm")) }.getOrNull()?.let { it.hour * 60 + it.minute }

/**
 * New ("new") or existing medication: name, dose, notes, times of day and repeat. Saving goes
 * through Repository.save; an existing one can also be paused, resumed or deleted.
 */
@Composable
fun EditorScreen(vm: RenretiaViewModel, state: UiState, id: String, close: () -> Unit) {
    // If no medication matches the id, existing is null and every field below starts from
    // defaults.
    val existing = state.medications.firstOrNull { it.id == id }
    // Only enabled schedules seed the form, sorted so the times list runs from earliest to latest.
    val rules = state.schedules.filter { it.medicationId == id && it.enabled }.sortedBy { it.minuteOfDay }
    // Keyed on existing?.id, so each field is re-initialised when the resolved medication changes,
    // for instance from null to a loaded record.
    var name by rememberSaveable(existing?.id) { mutableStateOf(existing?.name.orEmpty()) }
    var dose by rememberSaveable(existing?.id) { mutableStateOf(existing?.dose.orEmpty()) }
    var notes by rememberSaveable(existing?.id) { mutableStateOf(existing?.notes.orEmpty()) }
    // A new medication takes its vibration default from preferences.
    var vibrate by rememberSaveable(existing?.id) { mutableStateOf(existing?.vibrate ?: state.preferences.vibrate) }
    var times by rememberSaveable(existing?.id) {
        // Times are kept as HH:MM strings. Equal times from several schedules collapse through
        // distinct, and with no schedule a single 08:00 is offered.
        mutableStateOf(rules.map { "%02d:%02d".format(it.minuteOfDay / 60, it.minuteOfDay % 60) }.distinct().ifEmpty { listOf("08:00") })
    }
    // Repeat and weekdays come from the earliest schedule only. The defaults are daily, and a
    // weekdays mask with all seven bits set (0b1111111 = 127).
    var repeat by rememberSaveable(existing?.id) { mutableStateOf(rules.firstOrNull()?.repeat ?: Repeat.DAILY) }
    var weekdays by rememberSaveable(existing?.id) { mutableStateOf(rules.firstOrNull()?.weekdays ?: 0b1111111) }
    var once by rememberSaveable(existing?.id) {
        // The date text is ISO; without a one-off schedule it defaults to tomorrow.
        mutableStateOf(rules.firstOrNull { it.repeat == Repeat.ONCE }?.let { LocalDate.ofEpochDay(it.onceDay) }?.toString() ?: LocalDate.now().plusDays(1).toString())
    }
    // These two are not keyed on the medication, so they survive a change of existing.
    var problem by rememberSaveable { mutableStateOf("") }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(if (existing == null) "Nuevo medicamento" else "Editar medicamento", style = MaterialTheme.typography.headlineMedium) }
        // A scan always replaces the name, but only overwrites the dose when one was read.
        item { ScanMedication { scannedName, scannedDose -> name = scannedName; if (scannedDose.isNotBlank()) dose = scannedDose } }
        // Input is cut to 100, 200 and 2000 characters as it is typed.
        item { OutlinedTextField(name, { name = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("Nombre") }, singleLine = true) }
        item { OutlinedTextField(dose, { dose = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Dosis") }, singleLine = true) }
        item { OutlinedTextField(notes, { notes = it.take(2000) }, Modifier.fillMaxWidth(), label = { Text("Notas") }) }
        item { Text("Horas (HH:MM)", style = MaterialTheme.typography.titleMedium) }
        items(times.size) { index ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each edit replaces one entry in a copied list, so the state holds a new object
                // and recomposes.
                OutlinedTextField(times[index], { value -> times = times.toMutableList().also { it[index] = value } }, Modifier.weight(1f), label = { Text("Hora ${index + 1}") }, singleLine = true)
                // Removal is only offered with two or more times, so at least one entry always
                // remains.
                if (times.size > 1) IconButton({ times = times.filterIndexed { i, _ -> i != index } }) { Icon(Icons.Outlined.Close, "Quitar hora ${index + 1}") }
            }
        }
        item { SecondaryButton("Añadir otra hora", Icons.Outlined.Add) { times = times + "12:00" } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(Repeat.DAILY to "Cada día", Repeat.WEEKLY to "Algunos días", Repeat.ONCE to "Una vez").forEach { (choice, label) ->
                    FilterChip(repeat == choice, { repeat = choice }, { Text(label) })
                }
            }
        }
        // Each chip toggles bit i with xor, using the same Monday-first bit order that
        // cadenceSummary reads.
        if (repeat == Repeat.WEEKLY) item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("L", "M", "X", "J", "V", "S", "D").forEachIndexed { bit, label ->
                    FilterChip(weekdays and (1 shl bit) != 0, { weekdays = weekdays xor (1 shl bit) }, { Text(label) })
                }
            }
        }
        if (repeat == Repeat.ONCE) item {
            OutlinedTextField(once, { once = it }, Modifier.fillMaxWidth(), label = { Text("Fecha (AAAA-MM-DD)") }, singleLine = true)
        }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Vibración", Modifier.weight(1f))
                Switch(vibrate, { vibrate = it })
            }
        }
        if (problem.isNotBlank()) item { Text(problem, color = MaterialTheme.colorScheme.error) }
        item {
            MainButton("Guardar") {
                // Each text is parsed with the pattern H:mm, so "8:30" and "08:30" both give 510;
                // anything else gives null.
                val minutes = times.map(::minuteOf)
                // The date is parsed for every repeat mode but only required for ONCE.
                val date = runCatching { LocalDate.parse(once.trim()) }.getOrNull()
                // A time error takes precedence over a date error; an empty result means the form
                // is valid.
                problem = when {
                    minutes.any { it == null } -> "Escribe cada hora como HH:MM, por ejemplo 08:30."
                    repeat == Repeat.ONCE && date == null -> "Escribe la fecha como AAAA-MM-DD."
                    else -> ""
                }
                if (problem.isEmpty()) {
                    // Editing copies the stored record and keeps its id and other fields; a new
                    // one takes its sound from preferences.
                    val medication = existing?.copy(name = name, dose = dose, notes = notes, vibrate = vibrate)
                        ?: Medication(name = name, dose = dose, notes = notes, sound = state.preferences.sound, vibrate = vibrate)
                    // When the date did not parse (allowed for DAILY and WEEKLY) today is passed;
                    // close goes to the view model rather than being called here.
                    vm.save(medication, minutes.filterNotNull(), repeat, weekdays, date ?: LocalDate.now(), close)
                }
            }
        }
        if (existing != null) {
            item {
                // Works on the stored record; unsaved form edits are not part of it.
                MainButton(if (existing.active) "Pausar" else "Reanudar", style = RenretiaButtonStyle.SECONDARY) { vm.toggle(existing) }
            }
            item { MainButton("Eliminar", style = RenretiaButtonStyle.DANGER) { confirmDelete = true } }
        }
    }
    // existing is checked as well, because the title and the delete call need the record.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("¿Eliminar ${existing.name}?") },
            text = { Text("Se quitan sus avisos; el historial se conserva.") },
            confirmButton = { TextButton({ confirmDelete = false; vm.delete(existing, close) }) { Text("Eliminar") } },
            dismissButton = { TextButton({ confirmDelete = false }) { CancelLabel() } },
        )
    }
}
