package es.renretia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Body of the history route. It ignores the scope and entry arguments and only passes
 * the ViewModel and state on.
 */
internal class HistoryRouteContent(
    private val vm: RenretiaViewModel,
    private val state: UiState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HistoryScreen(vm, state)
    }
}
