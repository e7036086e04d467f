/*
 * Drives the medication editor in MainActivity, then reads the repository's medication, schedule
 * and occurrence flows and Robolectric's shadow AlarmManager. The until helper idles the main
 * Looper on every poll so that posted work runs. show retries scrolling the first scrollable
 * container until the node is found. The @After restores the default TimeZone saved when the test
 * instance was created, undoing any change made during setUp or the test. seed() saves a daily
 * 13:00 Ibuprofeno before launching, so the edit and pause tests start from one schedule.
 */
package es.renretia.app

import android.app.AlarmManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import es.renretia.app.data.Medication
import es.renretia.app.data.Repeat
import es.renretia.app.data.TimePolicy
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MedicationEditorTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val zone = TimeZone.getDefault()
    /**
     * A getter, so each use reads the current date.
     */
    private val today get() = LocalDate.now()
    private val alarms get() = shadowOf(app().getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        forgetViewModelFactory()
        localTimeAround(10)
    }

    @After
    fun back() = TimeZone.setDefault(zone)

    /**
     * Epoch millis of a minute today in the system zone, compared with stored scheduledAt and
     * alarm trigger times.
     */
    private fun at(minute: Int) = TimePolicy.instant(today.toEpochDay(), minute, ZoneId.systemDefault())
    private fun doses() = runBlocking { repository().occurrences.first() }
    private fun meds() = runBlocking { repository().medications.first() }
    private fun schedules() = runBlocking { repository().schedules.first() }
    private fun seed() = runBlocking { repository().save(Medication(name = "Ibuprofeno"), listOf(780), Repeat.DAILY, 127, today) }.let { launch() }
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * runCatching swallows failed scrolls while the screen is still loading; the matched node is
     * then returned for actions.
     */
    private fun show(m: SemanticsMatcher) = until { runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m) }.isSuccess }.let { rule.onNode(m) }
    private fun tap(text: String) = show(hasText(text) and hasClickAction()).performClick()
    private fun type(label: String, text: String) = show(hasText(label)).performTextReplacement(text)
    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun home() = until { shown("Añadir medicamento") }
    private fun add() = home().also { rule.onNodeWithText("Añadir medicamento", useUnmergedTree = true).performClick() }
    private fun take(name: String, time: String) = hasContentDescription("Tomar $name $time")
    /**
     * Polls for up to 10 s, running the main Looper's queued work before each check.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    // Job 2: add DAILY and WEEKLY medications in the editor; empty name refused.
    @Test
    fun addShowsTodaysDosesAndArmsNextAlarm() = launch().use { scenario ->
        add()
        tap("Guardar")
        // Saving with an empty name shows the error and stores nothing; the message then goes away
        // by itself.
        until { shown("Revisa el nombre y los horarios") }
        assertTrue(meds().isEmpty())
        until { !shown("Revisa el nombre y los horarios") }
        type("Nombre", "Ibuprofeno")
        type("Dosis", "600 mg")
        type("Hora 1", "13:00")
        tap("Añadir otra hora")
        type("Hora 2", "14:00")
        tap("Guardar")
        add()
        type("Nombre", "Omeprazol")
        type("Hora 1", "15:00")
        tap("Algunos días")
        // Taps every weekday except today's. With the weekly assertion below, this leaves only
        // today's weekday selected.
        listOf("L", "M", "X", "J", "V", "S", "D").filterIndexed { i, _ -> i != today.dayOfWeek.value - 1 }.forEach { tap(it) }
        rule.waitForIdle()
        tap("Guardar")
        home()
        show(take("Ibuprofeno", "13:00"))
        show(take("Ibuprofeno", "14:00"))
        show(take("Omeprazol", "15:00"))
        val (daily, weekly) = doses().partition { it.name == "Ibuprofeno" }
        // Two daily times over 30 days give 60 doses.
        assertEquals(60, daily.size)
        assertTrue(daily.all { it.dose == "600 mg" })
        // Today's weekday only: days 0, 7, 14, 21 and 28 fall within the 30-day span, giving 5
        // doses.
        assertEquals((0L..28L step 7).map { today.plusDays(it).toEpochDay() }, weekly.map { it.day })
        until { alarms.scheduledAlarms.size == 3 }
        // One alarm per schedule. The earliest is 13:00 today, which holds only while 13:00 is
        // still ahead of now.
        assertEquals(at(780), alarms.peekNextScheduledAlarm()?.triggerAtTime)
    }

    // Job 3: editing a time pauses the old schedule and replaces its future pending doses.
    @Test
    fun editReplacesFutureDoses() = seed().use {
        tap("Ibuprofeno")
        type("Hora 1", "16:00")
        tap("Guardar")
        home()
        show(take("Ibuprofeno", "16:00"))
        rule.onNode(take("Ibuprofeno", "13:00")).assertDoesNotExist()
        // The old 13:00 schedule is kept but disabled, and the new 16:00 one is enabled.
        assertEquals(listOf(780 to false, 960 to true), schedules().map { it.minuteOfDay to it.enabled }.sortedBy { it.first })
        // 30 doses, all at 16:00, so the old schedule's pending doses are gone.
        assertTrue(doses().size == 30 && doses().all { it.minuteOfDay == 960 })
        until { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == at(960) }
    }

    // Job 4: pause and resume remove and bring back doses and alarm; delete archives.
    @Test
    fun pauseResumeAndDelete() = seed().use {
        tap("Ibuprofeno")
        tap("Pausar")
        // Pausing deactivates the medication and removes its doses and alarms.
        until { !meds().single().active && doses().isEmpty() && alarms.scheduledAlarms.isEmpty() }
        tap("Reanudar")
        until { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == at(780) }
        // After resuming, exactly one dose exists: today's 13:00.
        assertEquals(listOf(at(780)), doses().map { it.scheduledAt })
        tap("Eliminar")
        // The second Eliminar is the confirmation button.
        rule.onAllNodesWithText("Eliminar").onLast().performClick()
        home()
        // Deleting keeps the medication stored as archived and inactive, with no doses or alarms
        // left.
        assertTrue(meds().single().let { it.archived && !it.active } && doses().isEmpty() && alarms.scheduledAlarms.isEmpty())
        until { !shown("Tus medicamentos") }
    }
}
