/*
 * Small display pieces of the history screen: the title, the weekly adherence card, the empty-day
 * message and a calendar cell. The percentage, the occurrence list and the dot colour come from
 * the caller and are only shown here. The card reads its taken and total counts straight from the
 * rows it is given.
 */
package es.renretia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Occurrence
import java.time.LocalDate

@Composable
fun HistoryTitle() {
    Text("Historial", style = MaterialTheme.typography.headlineMedium)
}

/** Share of the last seven days' due doses that were taken. */
@Composable
fun WeeklySummary(percent: Int, rows: List<Occurrence>) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Últimos 7 días", style = MaterialTheme.typography.titleMedium)
            Text("$percent % de las tomas confirmadas", style = MaterialTheme.typography.bodyLarge)
            // Counts come from rows, e.g. 5 taken out of 7 occurrences shows "5 de 7 tomas".
            Text("${rows.count { it.status == DoseStatus.TAKEN }} de ${rows.size} tomas", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // progress expects a value from 0 to 1, so percent is divided by 100; 71 gives 0.71.
            LinearProgressIndicator(progress = { percent / 100f }, Modifier.fillMaxWidth().height(6.dp))
        }
    }
}

@Composable
fun EmptyHistory() {
    Text("No hay tomas para este día.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Day number and status dot of one calendar cell; today's number is bold. */
@Composable
fun DayCellContent(dayNum: Int, date: LocalDate, today: LocalDate, isSelected: Boolean, dayOccurrences: List<Occurrence>, dotColor: Color) {
    Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The selected day is shown in bold as well as today.
        Text("$dayNum", fontWeight = if (date == today || isSelected) FontWeight.Bold else FontWeight.Normal)
        // A selected day with doses gets a white dot; otherwise the caller's dotColor is used,
        // even on the selected day.
        Box(Modifier.padding(top = 4.dp).size(6.dp).background(if (isSelected && dayOccurrences.isNotEmpty()) Color.White else dotColor, CircleShape))
    }
}
