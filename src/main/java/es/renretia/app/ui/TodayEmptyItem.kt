/*
 * Shows the empty-state message for a day, wording it by whether any non-archived medication
 * exists.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TodayEmptyItem(
    private val state: UiState,
) {
    @Composable fun LazyItemScope.empty() {
        EmptyState(
            "Todo a tu ritmo",
            if (state.medications.any { !it.archived }) "No hay tomas programadas para este día."
            else "Añade un medicamento y elige sus horarios.",
        )
    }
}
