/*
 * Wraps WeekStrip as a lazy-list item, passing today, the selected date and all occurrences;
 * picking a day stores its epoch day in the shared selectedEpoch state.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import java.time.LocalDate

internal class TodayWeekStripItem(
    private val today: LocalDate,
    private val selected: LocalDate,
    private val selectedEpoch: MutableLongState,
    private val state: UiState,
) {
    @Composable fun LazyItemScope.row() {
        WeekStrip(
            today,
            selected,
            { selectedEpoch.longValue = it.toEpochDay() },
            state.occurrences,
        )
    }
}
