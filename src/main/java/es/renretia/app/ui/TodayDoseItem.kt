/*
 * Renders one occurrence of the selected day as a DoseCard and works out whether it can be taken,
 * is compact or is highlighted as next. Taking puts the item into confirm for a later prompt, and
 * skipping calls openAlarm with the application and the item id.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.renretia.app.data.Occurrence
import java.time.LocalDate

class TodayDoseItem(
    private val items: List<Occurrence>,
    private val activeMeds: Set<Any?>,
    private val activeSchedules: Set<Any?>,
    private val selected: LocalDate,
    private val today: LocalDate,
    private val state: UiState,
    private val next: Occurrence?,
    private val vm: RenretiaViewModel,
    private val now: State<Long>,
    private val confirm: MutableState<Occurrence?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
            // The dose can be taken only when its medication id and its schedule id are both in
            // the active sets.
            val active = item.medicationId in activeMeds &&
                item.scheduleId in activeSchedules
            val currentMillis = now.value
            // Today and past days render compact, and future days render full size.
            val notFuture = !selected.isAfter(today)
            // The highlight applies only on today and matches by id, so a null next highlights
            // nothing.
            val isNext = selected == today && item.id == next?.id
            DoseCard(
                item = item,
                now = currentMillis,
                compact = notFuture,
                canTake = active,
                senior = state.preferences.simpleMode,
                isNext = isNext,
                onTake = { confirm.value = item },
                onSkip = { openAlarm(vm.getApplication(), item.id) }
            )
    }
}
