/*
 * Draws one month: a header row with previous and next arrows around a Spanish month title, and
 * the history calendar below it. The arrows never change month themselves. They write the epoch
 * day of the target month's first day into monthDay, so the month shown changes only when the
 * caller passes a new one. Day selection goes to HistoryCalendarContent through selectedDay.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@Composable
internal fun ColumnScope.MonthCardContent(
    state: UiState,
    month: YearMonth,
    today: LocalDate,
    monthDay: MutableLongState,
    selectedDay: MutableLongState,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cabecera con navegación entre meses
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stores the first day of the previous month as an epoch-day count, and no lower bound
            // limits going back.
            IconButton(
                onClick = { monthDay.longValue = month.minusMonths(1).atDay(1).toEpochDay() },
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                )
            }
            // Spanish month names format in lowercase, so only the first character is uppercased,
            // using the same locale, to give a capitalized title.
            val monthTitle =
                month.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", spanish))
                    .replaceFirstChar { it.uppercase(spanish) }
            Text(
                monthTitle,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // Disabled when month is the month containing today or a later one, so forward
            // navigation stops at the current month.
            IconButton(
                onClick = { monthDay.longValue = month.plusMonths(1).atDay(1).toEpochDay() },
                modifier = Modifier.size(48.dp),
                enabled = month < YearMonth.from(today),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                )
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // HistoryCalendarContent returns content that is then invoked with this
            // BoxWithConstraints scope, giving it the constraints of the full-width box.
            HistoryCalendarContent(month, state, today, selectedDay)(this)
        }
    }
}
