package es.renretia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class SettingsRouteContent(
    private val vm: RenretiaViewModel,
    private val state: UiState,
    private val snackbarHostState: SnackbarHostState,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // The callback pushes "history" onto the back stack above settings. Back from history
        // therefore returns here.
        SettingsScreen(vm, state, snackbarHostState) { navController.navigate("history") }
    }
}
