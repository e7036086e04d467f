/*
 * Builds the app shell: a Scaffold whose top bar, floating button and bottom bar depend on the
 * current navigation route, wrapped around a NavHost that maps each route to its screen. The route
 * is read from the back stack as state, so the floating button appears only on "today" and the
 * bottom bar hides on every "editor/..." route. Messages from the ViewModel go to one remembered
 * snackbar host, which is also handed to the settings route. The caller's UiState is passed to the
 * screens that need it.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/** The app's frame: top bar, snackbar, bottom navigation and the NavHost with every route. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenretiaApp(vm: RenretiaViewModel, state: UiState) {
    val navController = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    // Reading the back stack entry as State makes the scaffold recompose on every navigation
    // change, which keeps the route-dependent bars in sync.
    val entry by navController.currentBackStackEntryAsState()
    // Null until the graph has a destination; the checks below then hide the floating button and
    // show the bottom bar.
    val route = entry?.destination?.route
    // Keyed on vm, so collection starts once and survives recomposition; messages show one after
    // another because showSnackbar suspends until the current one is dismissed.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    Scaffold(
        topBar = {
            TopAppBar(title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CapsuleArt(Modifier.size(32.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("myMeds")
                }
            })
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (route == "today") ExtendedFloatingActionButton({ Text("Añadir medicamento") }, { Icon(Icons.Outlined.Add, null) }, { navController.navigate("editor/new") })
        },
        bottomBar = {
            if (route?.startsWith("editor") != true) NavigationBar {
                // Route, label and icon for each tab; each route string must match a composable
                // destination declared in the NavHost below.
                listOf(
                    Triple("today", "Hoy", Icons.Outlined.Home),
                    Triple("history", "Historial", Icons.Outlined.CalendarMonth),
                    Triple("library", "Biblioteca", Icons.AutoMirrored.Outlined.MenuBook),
                    Triple("interactions", "Interacciones", Icons.Outlined.Science),
                    Triple("settings", "Ajustes", Icons.Outlined.Settings),
                ).forEach { (target, label, icon) ->
                    NavigationBarItem(route == target, {
                        // popUpTo("today") removes tabs stacked above the start destination, so
                        // back returns to today; launchSingleTop stops a re-tap of the current tab
                        // from adding a duplicate entry.
                        navController.navigate(target) { popUpTo("today"); launchSingleTop = true }
                    }, { Icon(icon, null) }, label = { Text(label, maxLines = 1, style = MaterialTheme.typography.labelSmall) })
                }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = "today", modifier = Modifier.padding(padding)) {
            // The first callback opens history and the trailing one opens the editor for a
            // medication id.
            composable("today") { TodayScreen(vm, state, { navController.navigate("history") }) { navController.navigate("editor/$it") } }
            // These helpers return a lambda that is invoked with the NavHost content scope and the
            // back stack entry.
            composable("history") { HistoryRouteContent(vm, state)(this, it) }
            composable("settings") { SettingsRouteContent(vm, state, snackbar, navController)(this, it) }
            // The id segment is a medication id from the today screen or "new" from the floating
            // button.
            composable("editor/{id}") { EditorRouteContent(vm, state, navController)(this, it) }
            composable("library") { LibraryScreen() }
            composable("interactions") { InteractionsScreen() }
        }
    }
}
