/*
 * Schedules and cancels the broadcasts that AlarmReceiver handles, keeping separate PendingIntents
 * for the regular schedule and for snoozes. Regular alarms are keyed in the data URI by the
 * occurrence's scheduleId, and snoozes by its id, so both can be pending at once and be cancelled
 * independently. Each alarm carries the occurrence id, generation and snooze flag as extras.
 */
package es.renretia.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import es.renretia.app.MainActivity
import es.renretia.app.data.Occurrence

/**
 * Programación exacta con AlarmClock cuando el sistema lo permite; si no,
 * una alarma inexacta que también se dispara en reposo.
 */
class AlarmScheduler(private val context: Context) : AlarmGateway {
    private val manager = context.getSystemService(AlarmManager::class.java)!!

    fun exactAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()

    private fun intent(id: String, snooze: Boolean): Intent =
        Intent(context, AlarmReceiver::class.java).apply {
            action = if (snooze) "es.renretia.SNOOZE" else "es.renretia.ALARM"
            // The action and URI authority differ between snooze and schedule, so the same id
            // yields two distinct PendingIntents.
            data = Uri.Builder().scheme("renretia").authority(if (snooze) "snooze" else "schedule").appendPath(id).build()
        }

    override fun schedule(o: Occurrence, at: Long, snooze: Boolean) {
        // FLAG_UPDATE_CURRENT replaces the extras when the same key is rescheduled, so the newest
        // generation is delivered.
        val pending = PendingIntent.getBroadcast(context, 0,
            intent(if (snooze) o.id else o.scheduleId, snooze)
                .putExtra("occurrence", o.id).putExtra("generation", o.generation).putExtra("snooze", snooze),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            if (exactAllowed()) {
                val open = PendingIntent.getActivity(context, 0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // The alarm-clock form also gives the system a PendingIntent that opens
                // MainActivity from its alarm display.
                manager.setAlarmClock(AlarmManager.AlarmClockInfo(at, open), pending)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (_: SecurityException) {
            // If setting an exact alarm throws a SecurityException, it falls back to the inexact
            // idle-allowed alarm.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    private fun cancel(id: String, snooze: Boolean) {
        // Lookup matches on action and data URI, not extras. FLAG_NO_CREATE returns null when
        // nothing matches, so cancelling an id that was never scheduled does nothing.
        val pending = PendingIntent.getBroadcast(context, 0, intent(id, snooze),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
        manager.cancel(pending)
        // Also cancels the PendingIntent itself, so later FLAG_NO_CREATE lookups no longer find
        // it.
        pending.cancel()
    }
    /**
     * Callers must pass the scheduleId used when scheduling here, and the occurrence id to
     * cancelSnooze.
     */
    override fun cancelSchedule(id: String) = cancel(id, false)
    override fun cancelSnooze(id: String) = cancel(id, true)
}
