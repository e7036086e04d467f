/*
 * Shared formatting helpers and stateless building blocks for the Spanish-language screens. The
 * formatters turn epoch milliseconds, epoch days and minute-of-day values into display text. Dates
 * use the Spanish locale and clock times use the device zone, and cadenceSummary combines these to
 * describe a schedule. The composables (buttons, empty state, status badge, confirmation dialog
 * and dose card) take data and callbacks and pass clicks back to the caller. DoseCard puts
 * together the badge, the two buttons and minutesSince to show how long a pending dose has been
 * due.
 */
package es.renretia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Occurrence
import es.renretia.app.data.Repeat
import es.renretia.app.data.Schedule
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed es-ES locale, so weekday and month names are Spanish whatever the device language.
 */
val spanish: Locale = Locale("es", "ES")

/** "Lunes, 14 de diciembre". */
fun formatDate(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", spanish)).replaceFirstChar { it.uppercase(spanish) }

/** Clock time (HH:mm) of an epoch-millisecond instant in the device zone. */
fun formatInstant(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

/** Whole minutes from [from] to [to]. */
fun minutesSince(from: Long, to: Long): Long = (to - from) / 60_000

/** "Cada día", "Lun, Mié" or the single date, at the schedule's time. */
fun cadenceSummary(schedule: Schedule?): String {
    // A null schedule returns a fixed placeholder before any formatting.
    schedule ?: return "Horario no disponible"
    // minuteOfDay is split into hours and minutes; e.g. 510 gives 510/60 = 8 and 510%60 = 30,
    // printed as 08:30.
    val time = "%02d:%02d".format(schedule.minuteOfDay / 60, schedule.minuteOfDay % 60)
    return when (schedule.repeat) {
        Repeat.DAILY -> "Cada día a las $time"
        // Bit i of weekdays keeps the i-th name, with Monday as bit 0. For example, weekdays
        // 0b0000101 = 5 keeps bits 0 and 2, giving "Cada semana: lun, mié a las 08:30". A zero
        // mask leaves only the prefix and the suffix.
        Repeat.WEEKLY -> listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
            .filterIndexed { bit, _ -> schedule.weekdays and (1 shl bit) != 0 }
            .joinToString(", ", "Cada semana: ", " a las $time")
        // onceDay is an epoch-day count, turned back into a LocalDate before formatting.
        Repeat.ONCE -> "Una vez: ${formatDate(LocalDate.ofEpochDay(schedule.onceDay))} a las $time"
    }
}

/**
 * Chooses the colour pair MainButton uses.
 */
enum class RenretiaButtonStyle { PRIMARY, SECONDARY, DANGER }

@Composable
fun MainButton(
    text: String,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    style: RenretiaButtonStyle = RenretiaButtonStyle.PRIMARY,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // PRIMARY keeps the theme's default button colours; SECONDARY and DANGER pass container and
    // content colours taken from the colour scheme.
    val colors = when (style) {
        RenretiaButtonStyle.PRIMARY -> ButtonDefaults.buttonColors()
        RenretiaButtonStyle.SECONDARY -> ButtonDefaults.buttonColors(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
        RenretiaButtonStyle.DANGER -> ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)
    }
    // The caller's modifier is extended, not replaced, so its semantics still apply; the button
    // always fills the width and is at least 52dp tall.
    Button(onClick, modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, colors = colors) {
        // The icon has a null description, so only the text labels the button for accessibility.
        icon?.let { Icon(it, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)) }
        Text(text, textAlign = TextAlign.Center)
    }
}

@Composable
fun SecondaryButton(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    // Outlined counterpart with a 48dp minimum height and no enabled or style options.
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        icon?.let { Icon(it, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)) }
        Text(text)
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CapsuleArt(Modifier.size(56.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** Pill-shaped label coloured by dose status. */
@Composable
fun StatusBadge(text: String, status: DoseStatus) {
    // PendingOrange is a fixed colour, while taken and skipped follow the theme.
    val color = when (status) {
        DoseStatus.PENDING -> PendingOrange
        DoseStatus.TAKEN -> MaterialTheme.colorScheme.primary
        DoseStatus.SKIPPED -> MaterialTheme.colorScheme.outline
    }
    // RoundedCornerShape(50) is a percentage, which gives fully rounded ends; the text uses the
    // surface colour to stand out on the filled badge.
    Surface(shape = RoundedCornerShape(50), color = color, contentColor = MaterialTheme.colorScheme.surface) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun ConfirmationDialog(occurrence: Occurrence, status: DoseStatus, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Any status other than TAKEN is worded as skipping.
    val taken = status == DoseStatus.TAKEN
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (taken) "¿Has tomado esta dosis?" else "¿Omitir esta toma?") },
        text = { Text("${occurrence.name}${if (occurrence.dose.isBlank()) "" else " · ${occurrence.dose}"} · ${formatInstant(occurrence.scheduledAt)}") },
        confirmButton = { TextButton(onConfirm) { Text(if (taken) "Sí, la he tomado" else "Sí, omitir") } },
        dismissButton = { TextButton(onDismiss) { CancelLabel() } },
    )
}

@Composable
fun DoseCard(
    item: Occurrence,
    now: Long,
    compact: Boolean,
    canTake: Boolean = true,
    senior: Boolean = false,
    isNext: Boolean = false,
    onTake: () -> Unit,
    onSkip: () -> Unit,
) {
    // A pending dose whose time has passed shows the minutes since then. For example, scheduled
    // 08:00 with now at 08:47 gives "Pendiente · 47 min"; a future dose shows only "Pendiente".
    val badge = when (item.status) {
        DoseStatus.TAKEN -> "Tomada"
        DoseStatus.SKIPPED -> "Omitida"
        DoseStatus.PENDING -> if (item.scheduledAt <= now) "Pendiente · ${minutesSince(item.scheduledAt, now)} min" else "Pendiente"
    }
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(if (isNext) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = .2f)),
    ) {
        // Compact mode uses tighter padding and hides the notes.
        Column(Modifier.fillMaxWidth().padding(if (compact) 14.dp else 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatInstant(item.scheduledAt), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                StatusBadge(badge, item.status)
            }
            Text(item.name, style = if (senior) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleMedium)
            if (item.dose.isNotBlank()) Text(item.dose, style = MaterialTheme.typography.bodyLarge)
            if (!compact && item.notes.isNotBlank()) Text(item.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Actions appear only for pending doses and only when the caller allows taking; taken
            // or skipped cards are read-only.
            if (item.status == DoseStatus.PENDING && canTake) {
                // The description adds the name and time, so screen readers can tell several Tomar
                // buttons apart.
                MainButton("Tomar", modifier = Modifier.semantics { contentDescription = "Tomar ${item.name} ${formatInstant(item.scheduledAt)}" }, onClick = onTake)
                SecondaryButton("Posponer u omitir", onClick = onSkip)
            }
        }
    }
}
