/*
 * Wraps one month's calendar in a surface-colored card with 20 dp rounded corners. All month, date
 * and selection state passes unchanged to MonthCardContent, which draws the content and writes
 * navigation and selection changes back to the caller.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun LazyItemScope.MonthCard(
    state: UiState,
    month: YearMonth,
    today: LocalDate,
    monthDay: MutableLongState,
    selectedDay: MutableLongState,
) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // Both state holders are passed by reference, so writes made inside change the caller's
        // state directly.
        MonthCardContent(state, month, today, monthDay, selectedDay)
    }
}
