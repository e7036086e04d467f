/*
 * Draws a secondary calendar button inside a lazy-list item; a click runs the supplied history
 * callback, and the item scope is unused.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable

internal class TodayHistoryButtonItem(private val history: () -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SecondaryButton("Consultar historial", icon = Icons.Outlined.CalendarMonth, onClick = history)
    }
}
