/*
 * Shows the alarm screen for one dose occurrence. It reads the occurrence id and the requested
 * action from the launching intent, then renders AlarmScreen from the view model's state inside
 * the theme chosen by the preferences. It finishes itself on close, or after starting the main
 * activity.
 */
package es.renretia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import es.renretia.app.ui.AlarmScreen
import es.renretia.app.ui.RenretiaTheme
import es.renretia.app.ui.RenretiaViewModel

/** Full-screen alarm for one occurrence: extras "occurrence" and "confirm" (TAKEN, SKIPPED, OPEN). */
class AlarmActivity : ComponentActivity() {
    private val vm: RenretiaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id, which is passed to AlarmScreen unchanged.
        val id = intent.getStringExtra("occurrence").orEmpty()
        // With no confirm extra, the request defaults to OPEN.
        val request = intent.getStringExtra("confirm") ?: "OPEN"
        setContent {
            // collectAsStateWithLifecycle only collects while the activity is at least STARTED.
            val state by vm.state.collectAsStateWithLifecycle()
            RenretiaTheme(state.preferences) {
                AlarmScreen(vm, state, id, request, close = { finish() }, home = {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                })
            }
        }
    }
}
