/*
 * Renders the header row of the today list: a greeting by time of day with the optional user name,
 * today's date, and a calendar toggle in compact layouts. The hour is read from the device clock
 * on each recomposition, while the date comes from the constructor. The toggle flips the
 * showCalendar state passed in, so whoever holds it sees the change.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

internal class TodayScreenItemContent(
    private val compact: Boolean,
    private val state: UiState,
    private val showCalendar: MutableState<Boolean>,
    private val today: LocalDate,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val hour = LocalTime.now().hour
        // Hours 6–11 give the morning greeting and 12–20 the afternoon one; any other hour, such
        // as 21 or 5, falls to "Buenas noches".
        val greeting = when (hour) {
            in 6..11 -> "Buenos días"
            in 12..20 -> "Buenas tardes"
            else -> "Buenas noches"
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only name adds no comma suffix.
                Text(greeting + if (state.preferences.userName.isBlank()) {
                    ""
                } else {
                    ", ${state.preferences.userName}"
                }, style = MaterialTheme.typography.titleMedium)
                // Compact mode uses a short pattern in the spanish locale and strips abbreviation
                // dots, but screen readers always get the full formatDate text.
                Text(if (compact) today.format(DateTimeFormatter.ofPattern("EEE, d MMM", spanish)).replace(".", "") else formatDate(today), Modifier.semantics { contentDescription = formatDate(today) }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // Simple mode hides the toggle even when compact.
            if (compact && !state.preferences.simpleMode) {
                TextButton(onClick = { showCalendar.value = !showCalendar.value }, Modifier.heightIn(min = 48.dp), content = { Text("Calendario") })
            }
        }
    }
}
