/*
 * Sets accessibility semantics for one calendar day: the description comes from formatDate applied
 * to the date, and the selected flag mirrors chosen.
 */
package es.renretia.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import java.time.LocalDate

internal class DayContentDescription(
    private val date: LocalDate,
    private val chosen: Boolean
) {
    operator fun invoke(properties: SemanticsPropertyReceiver) {
        properties.contentDescription = formatDate(date)
        properties.selected = chosen
    }
}
