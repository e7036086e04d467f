/*
 * Main entry activity: collects the view model's state with lifecycle awareness and renders the
 * whole app in the preference-driven theme, recomposing on each new state.
 */
package es.renretia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import es.renretia.app.ui.RenretiaApp
import es.renretia.app.ui.RenretiaTheme
import es.renretia.app.ui.RenretiaViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps one view model per activity across configuration changes.
     */
    private val vm: RenretiaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by vm.state.collectAsStateWithLifecycle()
            RenretiaTheme(state.preferences) { RenretiaApp(vm, state) }
        }
    }
}
