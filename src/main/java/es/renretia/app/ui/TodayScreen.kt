/*
 * Builds the home list for one selected day. The selected day is kept as an epoch-day long in
 * saveable state, and every change asks the ViewModel to refresh that day. From UiState the screen
 * derives the day's rows split into pending and registered, a taken count for the progress figure,
 * and the next pending dose across all days; these go to item helpers inside one LazyColumn. A
 * dialog driven by the confirm state records a dose as taken.
 */
package es.renretia.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Occurrence
import java.time.LocalDate

/** Seven days around today, one cell each (WeekStripItemContent). */
@Composable
fun WeekStrip(today: LocalDate, selected: LocalDate, select: (LocalDate) -> Unit, rows: List<Occurrence>) {
    // Offsets -3..3 give seven days centred on today; e.g. a Wednesday gives Sunday to Saturday.
    val days = (-3L..3L).map { today.plusDays(it) }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each cell helper returns a lambda invoked with the item scope and index.
        items(days.size) { index -> WeekStripItemContent(days, selected, select, rows)(this, index) }
    }
}

@Composable
fun TodayScreen(vm: RenretiaViewModel, state: UiState, history: () -> Unit, edit: (String) -> Unit) {
    val now = vm.now.collectAsStateWithLifecycle()
    // Read at each composition, so after midnight "today" moves on at the next recomposition.
    val today = LocalDate.now()
    // Kept as an epoch-day long so rememberSaveable can restore it after a configuration change;
    // it starts at today.
    val selectedEpoch = rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    val selected = LocalDate.ofEpochDay(selectedEpoch.longValue)
    // Screens narrower than 360 dp hide the week strip unless the calendar is toggled on.
    val compact = LocalConfiguration.current.screenWidthDp < 360
    val showCalendar = rememberSaveable { mutableStateOf(false) }
    val showRegistered = rememberSaveable { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<Occurrence?>(null) }
    // Doses of a later day only exist once that day has been materialised.
    LaunchedEffect(selected) { vm.refresh(selected) }
    // Medications both active and not archived; used to find the next dose and passed to each dose
    // item.
    val activeMeds: Set<Any?> = state.medications.filter { it.active && !it.archived }.map { it.id }.toSet()
    val activeSchedules: Set<Any?> = state.schedules.filter { it.enabled }.map { it.id }.toSet()
    // Only the selected day's rows, in order of time.
    val rows = state.occurrences.filter { it.day == selected.toEpochDay() }.sortedBy { it.minuteOfDay }
    val pending = rows.filter { it.status == DoseStatus.PENDING }
    val registered = rows.filter { it.status != DoseStatus.PENDING }
    val taken = rows.count { it.status == DoseStatus.TAKEN }
    // Searches every day, not just the selected one, so it can point to tomorrow; doses before
    // now.value are left out, and the 15-second tick keeps this current.
    val next = state.occurrences.filter { it.status == DoseStatus.PENDING && it.scheduledAt >= now.value && it.medicationId in activeMeds }
        .minByOrNull { it.scheduledAt }
    // Share of the day's doses taken; e.g. 2 taken out of 4 rows gives 0.5, skipped doses count in
    // the total only; an empty day gives 0 rather than dividing by zero.
    val progress = animateFloatAsState(if (rows.isEmpty()) 0f else taken.toFloat() / rows.size, label = "Progreso del día")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { TodayScreenItemContent(compact, state, showCalendar, today)(this) }
        // The strip always shows on wide screens; on compact ones only when toggled on and simple
        // mode is off.
        if (!compact || (showCalendar.value && !state.preferences.simpleMode)) {
            item { with(TodayWeekStripItem(today, selected, selectedEpoch, state)) { row() } }
        }
        item { with(TodayCardItem(compact, selected, today, progress, taken, rows, next, pending)) { card() } }
        item { TodayTitleItem(selected, today)(this, 0) }
        // Keyed by occurrence id, so items keep their state when a dose leaves the pending list.
        items(pending.size, key = { pending[it].id }) { index ->
            TodayDoseItem(pending, activeMeds, activeSchedules, selected, today, state, next, vm, now, confirm)(this, index)
        }
        if (rows.isEmpty()) item { with(TodayEmptyItem(state)) { empty() } }
        if (registered.isNotEmpty()) item { RegisteredToggleItem(registered, showRegistered)(this, 0) }
        // Registered doses are drawn only while their toggle is on.
        if (showRegistered.value) items(registered.size, key = { registered[it].id }) { index -> ClearDoseItem(registered, now)(this, index) }
        item { TodayHistoryButtonItem(history)(this) }
        // Archived medications are hidden; paused ones stay listed with a label.
        val medications = state.medications.filter { !it.archived }
        if (medications.isNotEmpty()) item { Text("Tus medicamentos", style = MaterialTheme.typography.titleMedium) }
        items(medications.size, key = { medications[it].id }) { index ->
            val medication = medications[index]
            SecondaryButton(if (medication.active) medication.name else "${medication.name} (en pausa)", Icons.Outlined.Edit) { edit(medication.id) }
        }
    }
    // Clearing confirm before calling complete closes the dialog at once, whatever the outcome.
    confirm.value?.let { occurrence ->
        ConfirmationDialog(occurrence, DoseStatus.TAKEN, onDismiss = { confirm.value = null }, onConfirm = {
            confirm.value = null
            vm.complete(occurrence.id, DoseStatus.TAKEN)
        })
    }
}
