/*
 * Runs a broadcast receiver's work on the application's coroutine scope, keeping the broadcast
 * open with goAsync and the CPU awake with a partial wake lock, and releases both once the work
 * ends or fails.
 */
package es.renretia.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.os.PowerManager
import android.util.Log
import es.renretia.app.RenretiaApplication
import es.renretia.app.data.Repository
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal fun BroadcastReceiver.runAsync(
    context: Context,
    block: suspend (Repository) -> Unit,
) {
    val pending = goAsync()
    val application = context.applicationContext as RenretiaApplication
    val powerManager = context.getSystemService(PowerManager::class.java)!!
    val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Renretia:receiver").apply {
        acquire(10_000)
    }
    application.scope.launch {
        try {
            // The 8.5 s limit ends the work before the 10 s wake-lock timeout, so the lock is
            // normally still held when released below.
            withTimeout(8_500) {
                block(application.repository)
            }
        } catch (error: Exception) {
            Log.e("Renretia", "No se pudo procesar el recordatorio", error)
        } finally {
            if (lock.isHeld) lock.release()
            pending.finish()
        }
    }
}
