/*
 * Tests Repository rules without the UI. saveRefusesBadSchedules uses the shared repository(). The
 * other tests build their own Repository over an in-memory Room database with a Clock whose
 * instant comes from a lambda, so a test moves time by reassigning a var between calls. The tests
 * cover validation in save, how pause, resume and edit change pending doses, and the alarm
 * cancelling done by saveMedication.
 */
package es.renretia.app

import android.app.AlarmManager
import androidx.room.Room
import es.renretia.app.alarm.AlarmNotifier
import es.renretia.app.alarm.AlarmScheduler
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Medication
import es.renretia.app.data.RenretiaDatabase
import es.renretia.app.data.Repeat
import es.renretia.app.data.Repository
import es.renretia.app.data.TimePolicy
import es.renretia.app.data.saveMedication
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MedicationRulesTest {
    private val today get() = LocalDate.now()

    private fun at(minute: Int) = TimePolicy.instant(today.toEpochDay(), minute, ZoneId.systemDefault())
    private fun doses() = runBlocking { repository().occurrences.first() }
    private fun meds() = runBlocking { repository().medications.first() }
    private fun schedules() = runBlocking { repository().schedules.first() }
    /**
     * Each call builds a fresh in-memory database, separate from repository(). withZone returns
     * the same clock, so the zone is always the system default.
     */
    private fun clocked(now: () -> Instant) = Repository(Room.inMemoryDatabaseBuilder(app(), RenretiaDatabase::class.java).build(), AlarmScheduler(app()), AlarmNotifier(app()),
        object : Clock() {
            override fun getZone() = ZoneId.systemDefault()
            override fun withZone(z: ZoneId?) = this
            override fun instant() = now()
        })

    // Rules of save: ONCE in the future, 1..24 times in 0..1439, WEEKLY needs a weekday bit.
    @Test
    fun saveRefusesBadSchedules() = runBlocking {
        val r = repository()
        val m = Medication(name = "Ibuprofeno")
        listOf<suspend () -> Unit>(
            { r.save(m, listOf(0), Repeat.ONCE, 0, today) },
            { r.save(m, listOf(1439), Repeat.ONCE, 0, today.minusDays(1)) },
            { r.save(m, List(25) { it }, Repeat.DAILY, 127, today) },
            { r.save(m, emptyList(), Repeat.DAILY, 127, today) },
            { r.save(m, listOf(1440), Repeat.DAILY, 127, today) },
            { r.save(m, listOf(-1), Repeat.DAILY, 127, today) },
            { r.save(m, listOf(600), Repeat.WEEKLY, 0, today) },
            { r.save(m, listOf(600), Repeat.WEEKLY, 128, today) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { runBlocking { it() } } }
        // Refused saves store nothing at all.
        assertTrue(meds().isEmpty() && schedules().isEmpty())
        // The 24 times run from 59 to 1439 in steps of 60, reaching both the count and the minute
        // limits; all land tomorrow.
        r.save(m, List(24) { it * 60 + 59 }, Repeat.ONCE, 0, today.plusDays(1))
        assertEquals(24, doses().size)
        assertTrue(doses().all { it.day == today.toEpochDay() + 1 })
    }

    // Pausing (toggle or edit) keeps past doses, drops future pending ones, never back-fills; a paused one gets no doses.
    @Test
    fun pauseKeepsPastDoses() = runBlocking {
        var now = Instant.EPOCH
        fun clock(minute: Int) { now = Instant.ofEpochMilli(at(minute)) }
        val r = clocked { now }
        suspend fun pending() = r.occurrences.first().filter { it.status == DoseStatus.PENDING }.map { it.day - today.toEpochDay() to it.minuteOfDay }
        var m = Medication(name = "Ibuprofeno")
        // At 07:00, daily 08:00 and 20:00 give 2 × 30 = 60 pending doses.
        clock(420); r.save(m, listOf(480, 1200), Repeat.DAILY, 127, today)
        assertEquals(60, pending().size)
        // At 07:30, pausing drops every pending dose, including today's 08:00 that is not yet due.
        // m is updated to match, because toggle is passed the medication as the test holds it.
        clock(450); r.toggle(m); m = m.copy(active = false)
        assertEquals(emptyList<Any>(), pending())
        clock(720); r.toggle(m); m = m.copy(active = true)
        // Resuming at 12:00 does not recreate the missed 08:00. Only today's 20:00 and tomorrow's
        // 08:00 come back.
        assertEquals(listOf(0L to 1200, 1L to 480), pending())
        clock(1260); r.save(m, listOf(1380), Repeat.DAILY, 127, today)
        // Editing at 21:00 keeps today's overdue 20:00 dose and adds 30 days of 23:00; tomorrow's
        // 08:00 disappears.
        assertEquals(listOf(0L to 1200) + (0L..29L).map { it to 1380 }, pending())
        clock(1320); r.toggle(m)
        // Pausing at 22:00 drops the 23:00 doses but keeps the overdue 20:00 one.
        assertEquals(listOf(0L to 1200), pending())
        // Saving an inactive medication with a new time generates no doses.
        r.save(m.copy(active = false), listOf(1410), Repeat.DAILY, 127, today)
        assertEquals(listOf(0L to 1200), pending())
    }

    // Editing through saveMedication cancels the old rules' alarms and the snooze alarms it clears.
    @Test
    fun saveMedicationCancelsOldAlarms() = runBlocking {
        var now = Instant.ofEpochMilli(at(420))
        val r = clocked { now }
        val m = Medication(name = "Ibuprofeno")
        r.save(m, listOf(480, 1200), Repeat.DAILY, 127, today)
        now = Instant.ofEpochMilli(at(485))
        // At 08:05, snoozing today's 08:00 dose by 5 succeeds.
        assertTrue(r.snooze(r.occurrences.first().first { it.day == today.toEpochDay() && it.minuteOfDay == 480 }.id, 5))
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        // Three alarms, counting the snooze.
        assertEquals(3, alarms.scheduledAlarms.size)
        r.saveMedication(m, r.schedules.first(), r.occurrences.first(), listOf(540), Repeat.DAILY, 127, today)
        // After editing to 09:00, no alarm remains at all, not even one for the new time.
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }
}
