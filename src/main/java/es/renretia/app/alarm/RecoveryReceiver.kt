/*
 * Answers boot, app-update, clock, time-zone and exact-alarm-permission broadcasts by having the
 * repository refresh in recovery mode through runAsync; any other action is ignored.
 */
package es.renretia.app.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            )
        ) return

        // Only clock and time-zone changes set clockChanged; boot, update and permission
        // broadcasts recover with it false.
        val clockChanged = intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_TIMEZONE_CHANGED
        runAsync(context) { repo ->
            repo.refresh(recover = true, clockChanged = clockChanged)
        }
    }
}
