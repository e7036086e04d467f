/*
 * Draws one selectable day cell for a lazy list, picking its date from items by index. The cell is
 * highlighted when that date equals selected, and a click passes the date to select. A small dot
 * shows when any occurrence in rows falls on that day with status TAKEN. selected and rows are
 * fixed when the object is built, so a new instance is needed to show a different selection or
 * different doses.
 */
package es.renretia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Occurrence

import java.time.LocalDate
import java.time.format.DateTimeFormatter

class WeekStripItemContent(
    val items: List<LocalDate>,
    val selected: LocalDate,
    val select: (LocalDate) -> Unit,
    val rows: List<Occurrence>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or get throws IndexOutOfBoundsException.
        val date = items[index]
        // LocalDate equality compares calendar values, so two separate instances for the same day
        // match.
        val isSelected = date == selected
        // The click passes the captured date, not the index, so select gets the exact day shown.
        Surface(
            onClick = { select(date) },
            shape = RoundedCornerShape(18.dp),
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(min = 48.dp)
                    .padding(horizontal = 6.dp, vertical = 7.dp)
                    .semantics(mergeDescendants = true) { this.selected = isSelected },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // EEE gives the abbreviated day name in the spanish locale, and any dots in that
                // abbreviation are removed.
                Text(
                    date.format(DateTimeFormatter.ofPattern("EEE", spanish)).replace(".", ""),
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    date.dayOfMonth.toString(),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Small dot marking a day with at least one taken dose
                val taken = rows.any { it.day == date.toEpochDay() && it.status == DoseStatus.TAKEN }
                // taken comes from scanning all of rows for every cell and comparing
                // Occurrence.day with the date's epoch-day count, so an empty rows list gives no
                // dot.
                Box(
                    Modifier
                        .padding(top = 5.dp)
                        .size(5.dp)
                        .background(
                            if (taken) {
                                // White shows against the primary-coloured selected background,
                                // while primary shows against surfaceVariant.
                                if (isSelected) Color.White else MaterialTheme.colorScheme.primary
                            } else {
                                // A transparent dot still takes its 5dp box, so every cell keeps
                                // the same height.
                                Color.Transparent
                            },
                            RoundedCornerShape(8.dp),
                        )
                )
            }
        }
    }
}
