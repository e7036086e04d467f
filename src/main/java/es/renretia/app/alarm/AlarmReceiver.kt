/*
 * Receives the scheduled alarm broadcasts and passes the occurrence id, generation and snooze flag
 * to fire through runAsync.
 */
package es.renretia.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Recibe la alarma exacta y delega el trabajo al repositorio. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("occurrence") ?: return
        // A missing generation arrives as -1, while a missing id ends handling.
        val generation = intent.getIntExtra("generation", -1)
        val snooze = intent.getBooleanExtra("snooze", false)
        runAsync(context) { it.fire(id, generation, snooze) }
    }
}
