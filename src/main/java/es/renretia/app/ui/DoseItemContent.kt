/*
 * Renders the dose card for the occurrence at one index of a lazy list. It passes along the
 * current time and whether the selected day allows taking, and wires the take and skip callbacks
 * to action objects built from the confirm state and view model.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.renretia.app.data.Occurrence
import java.time.LocalDate

internal class DoseItemContent(
    private val items: List<Occurrence>,
    private val selected: LocalDate,
    private val today: LocalDate,
    private val vm: RenretiaViewModel,
    private val now: State<Long>,
    private val confirm: MutableState<Occurrence?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val occurrence = items[index]
        // Reading the state here makes this item recompose whenever the time value changes.
        val nowMs = now.value
        // A selected day of today or earlier allows taking, while tomorrow gives false.
        val canTake = selected <= today
        DoseCard(
            item = occurrence,
            now = nowMs,
            compact = true,
            canTake = canTake,
            onTake = SetConfirmAction(confirm, occurrence),
            onSkip = OpenAlarmAction(vm, occurrence)
        )
    }
}
