/*
 * Shows the editor destination: it reads the entry's id argument and passes it to EditorScreen,
 * whose close callback pops the back stack.
 */
package es.renretia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EditorRouteContent(
    private val vm: RenretiaViewModel,
    private val state: UiState,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or id key yields "new".
        val id = entry.arguments?.getString("id") ?: "new"
        EditorScreen(vm, state, id) { navController.popBackStack() }
    }
}
