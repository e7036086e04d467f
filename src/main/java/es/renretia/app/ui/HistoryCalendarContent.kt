/*
 * Draws one month as a grid of tappable day cells inside a box that scrolls sideways. Callers
 * build it with the month, the UI state, today's date and a shared MutableLongState holding the
 * selected day as an epoch day, then invoke it from a BoxWithConstraints scope so the grid can
 * read the available width. Each cell filters state.occurrences down to its own epoch day, picks a
 * dot colour from their statuses and passes them to DayCellContent. Tapping a cell writes its
 * epoch day into selectedDay, and the grid redraws with that cell highlighted.
 */
package es.renretia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import es.renretia.app.data.DoseStatus
import java.time.LocalDate
import java.time.YearMonth

/** Month grid of the History screen: a weekday header and one row per week. */
internal class HistoryCalendarContent(
    private val month: YearMonth,
    private val state: UiState,
    private val today: LocalDate,
    private val selectedDay: MutableLongState,
) {
    /**
     * As an operator the instance is called like a function, and it takes the scope as a parameter
     * so that maxWidth comes from the parent's constraints.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // At least 336.dp wide; narrower screens scroll horizontally.
        val calendarWidth = scope.maxWidth.coerceAtLeast(336.dp)
        // horizontalScroll gives its child unbounded width, so the fixed width on the Column below
        // is what lets the weight(1f) cells share out a finite size.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
        ) {
            // Each of the seven columns gets calendarWidth / 7, so at the 336.dp floor a cell is
            // 48.dp wide.
            Column(modifier = Modifier.width(calendarWidth)) {
                Row {
                    // The order runs Monday to Sunday, matching dayOfWeek.value 1..7 as used for
                    // firstCol.
                    listOf("L", "M", "X", "J", "V", "S", "D").forEach {
                        Text(
                            it,
                            Modifier
                                .weight(1f)
                                .padding(vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // Weeks start on Monday: column of the month's first day.
                val firstCol = month.atDay(1).dayOfWeek.value - 1
                // Ceiling division of leading blanks plus days by 7. A 31-day month starting on
                // Sunday (firstCol 6) gives (6 + 31 + 6) / 7 = 6 rows, while a 28-day month
                // starting on Monday gives 34 / 7 = 4 rows.
                val rows = (firstCol + month.lengthOfMonth() + 6) / 7
                repeat(rows) { row ->
                    Row {
                        repeat(7) { col ->
                            val dayNum = row * 7 + col - firstCol + 1
                            if (dayNum in 1..month.lengthOfMonth()) {
                                val date = month.atDay(dayNum)
                                // Epoch days are compared, so a selected day in another month
                                // highlights no cell here.
                                val isSel = date.toEpochDay() == selectedDay.longValue
                                // Each cell scans the full occurrences list, so the work grows
                                // with cells times occurrences.
                                val dayOcc = state.occurrences.filter { it.day == date.toEpochDay() }
                                // Pending doses win over taken ones; other statuses get a neutral dot.
                                val dot =
                                    when {
                                        dayOcc.any { it.status == DoseStatus.PENDING } -> PendingOrange
                                        dayOcc.any { it.status == DoseStatus.TAKEN } -> MaterialTheme.colorScheme.primary
                                        dayOcc.isNotEmpty() -> MaterialTheme.colorScheme.onSurfaceVariant
                                        else -> Color.Transparent
                                    }
                                // Dates after today are disabled and cannot be selected, while
                                // today itself stays enabled.
                                val enabled = date <= today
                                Surface(
                                    onClick = { selectedDay.longValue = date.toEpochDay() },
                                    modifier =
                                        Modifier
                                            .weight(1f)
                                            .heightIn(min = 56.dp)
                                            .semantics {
                                                // The spoken count is dayOcc.size, so doses of every
                                                // status are counted.
                                                contentDescription = "${formatDate(date)}, ${dayOcc.size} tomas"
                                                selected = isSel
                                            },
                                    enabled = enabled,
                                    shape = RoundedCornerShape(15.dp),
                                    color =
                                        if (isSel) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            Color.Transparent
                                        },
                                    contentColor =
                                        if (isSel) {
                                            MaterialTheme.colorScheme.onPrimary
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                    tonalElevation = 0.dp,
                                    shadowElevation = 0.dp,
                                ) {
                                    DayCellContent(
                                        dayNum = dayNum,
                                        date = date,
                                        today = today,
                                        isSelected = isSel,
                                        dayOccurrences = dayOcc,
                                        dotColor = dot,
                                    )
                                }
                            } else {
                                // The blank keeps the same weight and 56.dp height as a day cell,
                                // so the columns stay aligned and rows keep their height.
                                Spacer(Modifier.weight(1f).height(56.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
