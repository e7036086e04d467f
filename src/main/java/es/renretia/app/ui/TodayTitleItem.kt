/*
 * Renders the dose-list heading: "Próximas tomas" when the selected day is today and "Tomas
 * pendientes" otherwise, in the theme's titleMedium style.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDate

internal class TodayTitleItem(
    private val selected: LocalDate,
    private val today: LocalDate
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Text(
            if (selected == today) "Próximas tomas" else "Tomas pendientes",
            style = MaterialTheme.typography.titleMedium
        )
    }
}
