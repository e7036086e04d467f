/*
 * Robolectric tests of the reminder path: alarms armed in the shadow AlarmManager are fired by
 * sending their PendingIntents, and the tests check posted notifications, stored occurrence state
 * and the next alarms armed. Helpers insert a medication and schedule into the DAO at a time
 * relative to now, refresh the repository to create the occurrence, then ring it and wait for its
 * notification. A compose rule with no activity drives AlarmActivity screens launched from
 * notification intents. Each test first calls forgetViewModelFactory and localTimeAround(12), and
 * the default time zone saved at construction is restored afterwards.
 */
package es.renretia.app

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import es.renretia.app.alarm.ActionReceiver
import es.renretia.app.alarm.RecoveryReceiver
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Medication
import es.renretia.app.data.Occurrence
import es.renretia.app.data.Preferences
import es.renretia.app.data.Schedule
import es.renretia.app.data.TimePolicy
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Captured when the test instance is built, so restore can put back any zone a test changes.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Getters, so each use reads the current application's services.
     */
    private val alarms get() = shadowOf(app().getSystemService(AlarmManager::class.java))
    private val shade get() = shadowOf(app().getSystemService(NotificationManager::class.java))
    private val dao get() = repository().dao

    @Before
    fun freshProcessAtMidday() {
        forgetViewModelFactory()
        localTimeAround(12)
    }

    @After
    fun restore() = TimeZone.setDefault(zone)

    /**
     * Minute of day and start day come from now plus the offset, so a negative offset gives a dose
     * already due; e.g. at 12:00 an offset of -1 gives minuteOfDay 719.
     */
    private fun schedule(name: String, minutes: Long, created: Long = 0): Schedule = runBlocking {
        val at = LocalDateTime.now().plusMinutes(minutes)
        val m = Medication(name = name, dose = "1 comprimido")
        Schedule(medicationId = m.id, minuteOfDay = at.hour * 60 + at.minute, startDay = at.toLocalDate().toEpochDay(), createdAt = created)
            .also { dao.putMedication(m); dao.putSchedule(it) }
    }

    /**
     * The default of -1 minute makes the dose already due; refresh creates its occurrence, found
     * by the key of schedule id and start day.
     */
    private fun dose(name: String, minutes: Long = -1): Occurrence = runBlocking {
        val s = schedule(name, minutes)
        repository().refresh()
        dao.occurrence(TimePolicy.key(s.id, s.startDay))!!
    }

    /**
     * Trigger instant of a schedule on a given epoch day in the system zone, for comparison with
     * alarm times.
     */
    private fun at(s: Schedule, day: Long) = TimePolicy.instant(day, s.minuteOfDay, ZoneId.systemDefault())

    /**
     * Toggles the dose's medication; the tests call it on active medications, so it pauses them.
     */
    private fun pause(o: Occurrence) = runBlocking { repository().toggle(dao.medications().first { it.id == o.medicationId }) }

    private fun <T> await(get: suspend () -> T?): T {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so
        // posted work runs; returns the first non-null value.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { get() }?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun ring(o: Occurrence): Notification {
        // Sends the armed alarm whose intent names this occurrence, as AlarmManager would when it
        // is due.
        alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("occurrence") == o.id }.operation!!.send()
        return await { shade.getNotification(o.id, 0) }
    }

    /**
     * Title, text and big text joined, so assertions cover everything the notification shows.
     */
    private fun Notification.shown() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT)
        .joinToString { extras.getCharSequence(it).toString() }

    /**
     * Launches AlarmActivity with the notification's intent, runs the steps, then waits up to 10 s
     * for the activity to finish.
     */
    private fun screen(pi: PendingIntent, steps: (Activity) -> Unit) =
        ActivityScenario.launch<AlarmActivity>(shadowOf(pi).savedIntent).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            steps(activity)
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }
        }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(vararg texts: String) = texts.forEach { waitFor(it); rule.onNodeWithText(it).performClick() }

    // Job 6: the armed alarm posts the notification with its actions, marks it notified and arms the next dose; privacy hides it.
    @Test
    fun alarmPostsTheNotificationAndArmsTheNextDose() {
        val o = dose("Ibuprofeno")
        val n = ring(o)
        assertTrue(n.shown().startsWith("Hora de tu medicación, Ibuprofeno · 1 comprimido"))
        assertEquals(listOf("Ya la he tomado", "En 10 minutos", "Omitir"), n.actions.map { it.title.toString() })
        assertTrue(runBlocking { dao.occurrence(o.id)!!.notified })
        // After ringing, only the next day's alarm for this schedule is left armed.
        val next = alarms.scheduledAlarms.single()
        assertEquals(TimePolicy.instant(o.day + 1, o.minuteOfDay, ZoneId.systemDefault()), next.triggerAtTime)
        assertEquals(TimePolicy.key(o.scheduleId, o.day + 1), shadowOf(next.operation).savedIntent.getStringExtra("occurrence"))

        // With lock privacy on, the next notification hides name and dose and offers a single
        // action.
        runBlocking { repository().updatePreferences(Preferences(lockPrivacy = true)) }
        val hidden = ring(dose("Omeprazol", -2))
        assertFalse(hidden.shown().contains("Omeprazol") || hidden.shown().contains("comprimido"))
        assertEquals(listOf("Ver recordatorio"), hidden.actions.map { it.title.toString() })
    }

    // Repository.fire: stale generation, snooze alarm without snooze, future, paused or already notified doses post nothing.
    @Test
    fun fireOnlyNotifiesADueCurrentDose() = runBlocking {
        val o = dose("Ibuprofeno")
        val later = dose("Omeprazol", 60)
        val paused = dose("Paracetamol").also(::pause)
        // Generation 1 differs from the occurrence's current generation, and the next call sends a
        // snooze alarm for a dose that was never snoozed.
        repository().fire(o.id, 1, false)
        repository().fire(o.id, 0, true)
        repository().fire(later.id, 0, false)
        repository().fire(paused.id, 0, false)
        assertTrue(shade.allNotifications.isEmpty())
        assertFalse(dao.occurrences().any { it.notified })
        repository().fire(o.id, 0, false)
        assertNotNull(shade.getNotification(o.id, 0))
        // With the notification cancelled, a second fire still posts nothing because the
        // occurrence is already marked notified.
        app().getSystemService(NotificationManager::class.java)!!.cancelAll()
        repository().fire(o.id, 0, false)
        assertTrue(shade.allNotifications.isEmpty())
    }

    // Repository.snooze: only 5/10/15 minutes, not before the scheduled time, not for a paused medication.
    @Test
    fun snoozeRefusesBadMinutesEarlyAndPausedDoses() = runBlocking {
        val o = dose("Ibuprofeno")
        // 7 minutes throws; 5 minutes for a dose 30 minutes ahead or for a paused dose returns
        // false.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository().snooze(o.id, 7) } }
        assertFalse(repository().snooze(dose("Omeprazol", 30).id, 5))
        assertFalse(repository().snooze(dose("Paracetamol").also(::pause).id, 5))
        assertTrue(dao.occurrences().all { it.snoozedUntil == null })
    }

    // Job 7: AlarmActivity from the notification takes, skips (confirmation straight away) and snoozes, then closes.
    @Test
    fun alarmScreenTakesSkipsAndSnoozesThenCloses() {
        val taken = dose("Ibuprofeno")
        // contentIntent opens the full screen; below, actions[2] is "Omitir" and actions[0] is "Ya
        // la he tomado".
        screen(ring(taken).contentIntent) {
            waitFor("Ibuprofeno")
            tap("Tomar", "Sí, la he tomado")
        }
        val skipped = dose("Omeprazol", -2)
        screen(ring(skipped).actions[2].actionIntent) { waitFor("¿Omitir esta toma?"); tap("Sí, omitir") }
        val snoozed = dose("Paracetamol", -3)
        // Cancels the take confirmation, opens skip and cancels it, then snoozes for 5 minutes, so
        // only the snooze is stored.
        screen(ring(snoozed).actions[0].actionIntent) { waitFor("¿Has tomado esta dosis?"); tap("Cancelar", "Omitir", "Cancelar", "Posponer", "En 5 minutos") }
        runBlocking {
            assertEquals(DoseStatus.TAKEN, dao.occurrence(taken.id)!!.status)
            assertEquals(DoseStatus.SKIPPED, dao.occurrence(skipped.id)!!.status)
            val until = dao.occurrence(snoozed.id)!!.snoozedUntil!!
            // The snooze alarm fires at snoozedUntil and carries the snooze flag.
            assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == until && shadowOf(it.operation).savedIntent.getBooleanExtra("snooze", false) })
        }
    }

    // Job 7: with lock privacy and the keyguard locked, the alarm screen shows only the locked view.
    @Test
    fun lockedPrivacyShowsOnlyThePendingReminder() {
        runBlocking { repository().updatePreferences(Preferences(lockPrivacy = true)) }
        // Both conditions are needed for the locked view: the privacy preference and a locked
        // keyguard.
        shadowOf(app().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val n = ring(dose("Ibuprofeno"))
        ActivityScenario.launch<AlarmActivity>(shadowOf(n.contentIntent).savedIntent).use {
            waitFor("Tienes un recordatorio pendiente")
            assertTrue(rule.onAllNodesWithText("Ibuprofeno").fetchSemanticsNodes().isEmpty())
        }
    }

    // Job 8: "En 10 minutos" snoozes and arms the snooze alarm; other minute values are dropped.
    @Test
    fun notificationSnoozeArmsTheSnoozeAlarm() {
        val o = dose("Ibuprofeno")
        val n = ring(o)
        // A direct broadcast with 7 minutes is dropped by the receiver, so snoozedUntil stays
        // null.
        app().sendBroadcast(Intent(app(), ActionReceiver::class.java).putExtra("occurrence", o.id).putExtra("minutes", 7))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(runBlocking { dao.occurrence(o.id)!!.snoozedUntil })
        // Taken before the action, so the trigger should be 600,000 ms (10 minutes) later plus up
        // to 10 s of slack.
        val sent = System.currentTimeMillis()
        n.actions[1].actionIntent.send()
        val armed = await { alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.getBooleanExtra("snooze", false) } }
        val snoozed = runBlocking { dao.occurrence(o.id)!! }
        assertTrue(armed.triggerAtTime == snoozed.snoozedUntil && armed.triggerAtTime - sent in 600_000L..610_000L)
        // The snooze raises the generation to 1 and removes the notification.
        assertEquals(1, snoozed.generation)
        assertNull(shade.getNotification(o.id, 0))
    }

    // Job 9: RecoveryReceiver refreshes and re-arms on boot and clock change (with clockChanged); other actions do nothing.
    @Test
    fun recoveryRefreshesAndRearmsAlarms() {
        // createdAt lies a day ahead, so on boot the alarm goes to startDay + 1, while after
        // ACTION_TIME_CHANGED the start day's alarm is armed.
        val s = schedule("Ibuprofeno", 30, System.currentTimeMillis() + 86_400_000)
        // DATE_CHANGED is not a recovery action, so nothing is armed.
        app().sendBroadcast(Intent(app(), RecoveryReceiver::class.java).setAction(Intent.ACTION_DATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { alarms.scheduledAlarms.singleOrNull()?.takeIf { it.triggerAtTime == at(s, s.startDay + 1) } }
        app().sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        await { alarms.scheduledAlarms.singleOrNull()?.takeIf { it.triggerAtTime == at(s, s.startDay) } }
    }
}
