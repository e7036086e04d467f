package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * List item showing the history button. The history callback is passed straight through as the
 * button's action.
 */
private class TodayHistoryButtonItem(private val history: () -> Unit) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        SecondaryButton("Consultar historial", icon = Icons.Outlined.CalendarMonth, action = history)
    }
}
