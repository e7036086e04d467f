/*
 * Handles the snooze action broadcast and hands the occurrence id and minute count to runAsync for
 * snooze.
 */
package es.renretia.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * "Posponer" sin abrir la app.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("occurrence") ?: return
        // A missing minutes extra defaults to 10, and any value other than 5, 10 or 15 drops the
        // broadcast. For example, 20 returns early.
        val minutes = intent.getIntExtra("minutes", 10).takeIf { it in listOf(5, 10, 15) } ?: return
        runAsync(context) { it.snooze(id, minutes) }
    }
}
