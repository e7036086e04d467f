/*
 * Seeds Room through the dao, launches MainActivity and drives the History tab with the Compose
 * test rule. Month arrows are found as clickable nodes that carry no text and no content
 * description. Day cells are found by a content description that starts with the formatted date
 * and a comma. month() pages the calendar until a date's cell is on screen. One test checks the
 * weekly share, calendar dots, paging limits, a day's dose list and confirming a past pending
 * dose; the other checks where the month grid places each day.
 */
package es.renretia.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Medication
import es.renretia.app.data.Occurrence
import es.renretia.app.data.Schedule
import es.renretia.app.data.TimePolicy
import es.renretia.app.ui.formatDate
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val today = LocalDate.now()

    @Before
    fun setUp() = forgetViewModelFactory()

    /**
     * Index 0 is used to page back and index 1 to page forward, as month() and the enabled checks
     * show.
     */
    private val arrows get() = rule.onAllNodes(hasClickAction() and !hasText("", true) and !hasContentDescription("", true))
    /**
     * Substring match, because the description continues after the comma.
     */
    private fun cell(d: LocalDate) = rule.onAllNodesWithContentDescription(formatDate(d) + ",", true)
    private fun month(d: LocalDate) {
        // Makes only one click, so the target must be in the shown month or one month away in the
        // chosen direction.
        if (cell(d).fetchSemanticsNodes().isEmpty()) arrows[if (d.month == today.month) 1 else 0].performClick()
    }

    private fun openHistory() = ActivityScenario.launch(MainActivity::class.java).also {
        rule.onNodeWithText("Historial").performClick()
        rule.show("Últimos 7 días")
    }

    // Job 10: History's weekly share, dots, month paging, a day's doses and taking a past pending dose.
    @Test
    fun historyShowsAdherenceAndTakesAPastDose() {
        val m = Medication(name = "Enalapril")
        // Three disabled schedules at 08:00, 20:00 and 23:59. The rows below are written by hand
        // instead.
        val (s8, s20, s23) = listOf(480, 1200, 1439).map { Schedule(medicationId = m.id, minuteOfDay = it, enabled = false) }
        fun row(s: Schedule, back: Long, taken: Boolean) = today.minusDays(back).toEpochDay().let { day ->
            val at = TimePolicy.instant(day, s.minuteOfDay, ZoneId.systemDefault())
            Occurrence(TimePolicy.key(s.id, day), s.id, m.id, m.name, "", "", "", true, day, s.minuteOfDay, at,
                if (taken) DoseStatus.TAKEN else DoseStatus.PENDING, if (taken) at else null)
        }
        val pending = row(s20, 1, false)
        runBlocking {
            val dao = repository().dao
            dao.putMedication(m)
            listOf(s8, s20, s23).forEach { dao.putSchedule(it) }
            // The 08:00 dose is taken 8, 2 and 1 days back, 20:00 is pending yesterday, and 23:59
            // is pending today. The 8-day row falls outside the 7-day window and today's 23:59 row
            // is not among the 3 counted, so 2 of 3 is shown as 66 %.
            listOf(row(s8, 8, true), row(s8, 2, true), row(s8, 1, true), pending, row(s23, 0, false)).forEach { dao.putOccurrence(it) }
        }
        openHistory().use { scenario ->
            rule.show("66 % de las tomas confirmadas")
            rule.onNodeWithText("2 de 3 tomas").assertExists()
            for (back in 1L..3L) {
                month(today.minusDays(back))
                // Days 1 and 2 back hold rows and get a dot; day 3 back holds none and does not.
                assertEquals(back < 3, rule.dot(scenario, today.minusDays(back), 7f))
            }
            val first = YearMonth.now().minusMonths(1).atDay(1)
            month(first)
            arrows[1].assertIsEnabled()
            assertFalse(rule.dot(scenario, first, 7f))
            // The first day of last month has no rows, so its list shows the empty message.
            cell(first).onFirst().performClick()
            rule.list().performScrollToNode(hasText("No hay tomas para este día."))
            month(today)
            // Forward is disabled on the current month, so paging never reaches future months.
            arrows[1].assertIsNotEnabled()
            month(today.minusDays(1))
            cell(today.minusDays(1)).onFirst().performClick()
            // Yesterday lists the taken 08:00 dose as Tomada and a take button for the pending
            // 20:00 dose.
            rule.list().performScrollToNode(hasContentDescription("Tomar Enalapril 20:00"))
            rule.onNodeWithText(formatDate(today.minusDays(1))).assertExists()
            rule.onNodeWithText("Tomada").assertExists()
            rule.onNodeWithContentDescription("Tomar Enalapril 20:00").performClick()
            rule.onNodeWithText("Sí, la he tomado").performClick()
            rule.list().performScrollToIndex(0)
            // Confirming makes it 3 of 3 taken, so the share becomes 100 %.
            rule.show("100 % de las tomas confirmadas")
            assertEquals(DoseStatus.TAKEN, runBlocking { repository().dao.occurrence(pending.id) }!!.status)
        }
    }

    // Rule: the month grid puts each day under its Monday-first weekday and uses one row per week spanned.
    @Test
    fun monthGridPlacesDaysUnderTheirWeekday() {
        openHistory().use {
            val pm = YearMonth.now().minusMonths(1)
            month(pm.atDay(1))
            val tops = (1..pm.lengthOfMonth()).map { pm.atDay(it) }.map { d ->
                val box = cell(d).onFirst().fetchSemanticsNode().boundsInWindow
                // Monday-first weekday initials; ISO dayOfWeek.value runs from 1 for Monday to 7,
                // hence the minus 1.
                val head = rule.onNodeWithText("LMXJVSD"[d.dayOfWeek.value - 1].toString()).fetchSemanticsNode().boundsInWindow
                assertEquals(head.center.x, box.center.x, 1f)
                box.top
            }
            // Rows run from the Monday on or before day 1 to the last day. For example, a 31-day
            // month starting on a Wednesday gives (30 + 2) / 7 + 1 = 5.
            val weeks = (pm.atEndOfMonth().toEpochDay() - pm.atDay(1).with(DayOfWeek.MONDAY).toEpochDay()) / 7 + 1
            assertEquals(weeks.toInt(), tops.distinct().size)
            // Row tops never decrease in day order, so later days sit on the same row or lower.
            assertTrue(tops.zipWithNext().all { (a, b) -> a <= b })
        }
    }
}
