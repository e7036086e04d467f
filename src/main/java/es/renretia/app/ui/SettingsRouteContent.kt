/*
 * Shows the settings destination and ignores the scope and entry arguments; its callback opens the
 * history route.
 */
package es.renretia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class SettingsRouteContent(
    private val vm: RenretiaViewModel,
    private val state: UiState,
    private val snackbarHostState: SnackbarHostState,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The default navigate call pushes history on top of settings.
        SettingsScreen(vm, state, snackbarHostState) { navController.navigate("history") }
    }
}
