/*
 * Renders the summary card for one selected day as a lazy-list item. It shows a title, counts of
 * taken and pending doses, a progress bar and, when viewing today, a line for the next dose if
 * that dose falls on another day. Every value arrives through the constructor already computed, so
 * the class only lays them out. card() has a LazyItemScope receiver, so it is emitted inside a
 * lazy list.
 */
package es.renretia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.renretia.app.data.Occurrence
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * selected and today decide the title and whether the next-dose line appears, and taken is shown
 * against rows.size.
 */
internal class TodayCardItem(
    private val compact: Boolean,
    private val selected: LocalDate,
    private val today: LocalDate,
    private val progress: State<Float>,
    private val taken: Int,
    private val rows: List<Occurrence>,
    private val next: Occurrence?,
    private val pending: List<Occurrence>,
) {
    /**
     * The LazyItemScope receiver means this runs only as one item of a lazy list.
     */
    @Composable fun LazyItemScope.card() {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = .2f)),
        ) {
            // Compact layouts get 14 dp of inner padding instead of 18.
            Column(
                Modifier.fillMaxWidth().padding(if (compact) 14.dp else 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the current day gets the fixed heading; any other selected date goes
                // through formatDate.
                Text(
                    if (selected == today) "Tu medicación de hoy" else formatDate(selected),
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets this text take the leftover width, so the pending count stays
                    // at the right edge; with no rows it reads "0 de 0 tomadas".
                    Text(
                        "$taken de ${rows.size} tomadas",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "${pending.size} pendientes",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Passing a lambda lets the indicator read progress.value itself instead of the
                // card reading it while composing.
                LinearProgressIndicator(
                    progress = { progress.value },
                    Modifier.fillMaxWidth().height(6.dp).semantics {
                        // Gives screen readers the counts, since the bar alone carries no spoken
                        // value.
                        contentDescription = "$taken de ${rows.size} tomas confirmadas"
                    },
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.primary.copy(alpha = .12f),
                )
                // next.day is an epoch-day number. For example, with today at 19800 and next.day
                // at 19801, the line appears with tomorrow's date, formatted in the spanish
                // locale.
                if (selected == today && next != null && next.day != today.toEpochDay()) {
                    Text(
                        "Próxima: ${next.name} · ${formatInstant(next.scheduledAt)} · ${LocalDate.ofEpochDay(next.day).format(DateTimeFormatter.ofPattern("d MMM", spanish))}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
