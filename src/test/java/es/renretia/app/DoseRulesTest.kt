/*
 * Runs Repository.complete against a daily schedule saved through the repository and addresses its
 * rows with TimePolicy.key for today and tomorrow. It then checks TimePolicy.weeklyPercent on
 * occurrences built by hand, where only status varies.
 */
package es.renretia.app

import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Medication
import es.renretia.app.data.Occurrence
import es.renretia.app.data.Repeat
import es.renretia.app.data.TimePolicy
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoseRulesTest {
    // Rule: complete refuses unknown ids, days after today and a dose already handled.
    @Test
    fun completeRefusesFutureAndHandledDoses() = runBlocking {
        val r = repository()
        val today = LocalDate.now()
        // Minute 1439 is 23:59, so today's dose is still ahead for almost all of the day. The mask
        // 127 sets all seven weekday bits.
        r.save(Medication(name = "Ibuprofeno"), listOf(1439), Repeat.DAILY, 127, today)
        val s = r.dao.schedules().single()
        val (now, tomorrow) = listOf(today, today.plusDays(1)).map { TimePolicy.key(s.id, it.toEpochDay()) }
        assertFalse(r.complete("missing", DoseStatus.TAKEN))
        assertFalse(r.complete(tomorrow, DoseStatus.TAKEN))
        // A refused completion leaves tomorrow's row pending and unchanged.
        assertEquals(DoseStatus.PENDING, r.dao.occurrence(tomorrow)!!.status)
        assertTrue(r.complete(now, DoseStatus.TAKEN))
        val taken = r.dao.occurrence(now)!!
        // A second completion with a different status returns false. The row stays equal to the
        // snapshot, confirmedAt included.
        assertFalse(r.complete(now, DoseStatus.SKIPPED))
        assertEquals(taken, r.dao.occurrence(now))
    }

    // Rule: weeklyPercent is the whole taken share, skipped and pending count against it, none gives 0.
    @Test
    fun weeklyPercentCountsOnlyTaken() {
        val o = Occurrence("a", "s", "m", "n", "", "", "", true, 0, 0, 0)
        assertEquals(0, TimePolicy.weeklyPercent(emptyList()))
        // One taken out of three gives 33. Skipped and pending both count in the denominator.
        assertEquals(33, TimePolicy.weeklyPercent(listOf(o.copy(status = DoseStatus.TAKEN), o.copy(status = DoseStatus.SKIPPED), o)))
        assertEquals(100, TimePolicy.weeklyPercent(listOf(o.copy(status = DoseStatus.TAKEN))))
    }
}
