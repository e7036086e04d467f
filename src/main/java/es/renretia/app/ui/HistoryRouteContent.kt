package es.renretia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry

/**
 * Body of the history route. It ignores the scope, entry and composer arguments and only passes
 * the ViewModel and state on.
 */
private class HistoryRouteContent(
    private val vm: RenretiaViewModel,
    private val state: UiState,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        HistoryScreen(vm, state)
    }
}
