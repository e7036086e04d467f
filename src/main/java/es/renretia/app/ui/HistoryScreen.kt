/*
 * Shows dose history as a weekly percentage, a month card and the chosen day's doses sorted by
 * minute of day. The selected day and displayed month are saveable epoch-day states shared with
 * MonthCard. Changing the selected date calls vm.refresh for it. A nullable occurrence state,
 * passed to each dose row, opens a dialog that marks that dose taken.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Occurrence
import es.renretia.app.data.TimePolicy

import java.time.LocalDate
import java.time.YearMonth

@Composable
fun HistoryScreen(vm: RenretiaViewModel, state: UiState) {
    val nowState = vm.now.collectAsStateWithLifecycle()
    val now by nowState
    val today = LocalDate.now()
    // Kept as an epoch-day Long so rememberSaveable can restore it; it starts at today.
    val selectedDay = rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    var selectedEpochDay by selectedDay
    // Holds the epoch day of the first of the shown month, for example the 1st for any date in
    // that month.
    val monthDay = rememberSaveable { mutableLongStateOf(today.withDayOfMonth(1).toEpochDay()) }
    val monthStartEpochDay by monthDay
    val selectedDate = LocalDate.ofEpochDay(selectedEpochDay)
    val displayedMonth = YearMonth.from(LocalDate.ofEpochDay(monthStartEpochDay))
    // Runs again only when selectedDate changes, not on every recomposition.
    LaunchedEffect(selectedDate) { vm.refresh(selectedDate) }
    val selectedDayOccurrences = state.occurrences
        .filter { it.day == selectedEpochDay }
        .sortedBy { it.minuteOfDay }
    val todayEpochDay = today.toEpochDay()
    // Doses of the last seven days that are already due
    val weeklyWindow = state.occurrences.filter {
        // With today at epoch day 100 the range is 94..100, seven days inclusive, and the now
        // check drops today's later doses.
        it.day in (todayEpochDay - 6)..todayEpochDay && it.scheduledAt <= now
    }
    val weeklyPercentage = TimePolicy.weeklyPercent(weeklyWindow)
    val confirm = remember { mutableStateOf<Occurrence?>(null) }
    var selectedOccurrence by confirm

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item { HistoryTitle() }
        item { WeeklySummary(weeklyPercentage, weeklyWindow) }
        item { MonthCard(state, displayedMonth, today, monthDay, selectedDay) }
        item { SelectedDateTitle(selectedDate) }
        if (selectedDayOccurrences.isEmpty()) item { EmptyHistory() }

        // Keying by id lets rows keep their state when the list changes order or size.
        items(selectedDayOccurrences.size, key = { selectedDayOccurrences[it].id }) { index ->
            DoseItemContent(selectedDayOccurrences, selectedDate, today, vm, nowState, confirm)(this, index)
        }
    }

    // Confirming completes the dose as TAKEN and then clears the state. Dismissing only clears it.
    selectedOccurrence?.let { occurrence ->
        ConfirmationDialog(
            occurrence = occurrence,
            status = DoseStatus.TAKEN,
            onDismiss = { selectedOccurrence = null },
            onConfirm = {
                vm.complete(occurrence.id, DoseStatus.TAKEN)
                selectedOccurrence = null
            }
        )
    }
}
