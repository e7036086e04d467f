package es.renretia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import es.renretia.app.data.Medication
import es.renretia.app.data.Preferences
import es.renretia.app.data.Repeat
import es.renretia.app.ui.formatDate
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

fun ComposeTestRule.dot(scenario: ActivityScenario<MainActivity>, day: LocalDate, dyDp: Float): Boolean {
    val r = onNode(hasText("${day.dayOfMonth}") and hasAnyAncestor(isSelectable()), true).fetchSemanticsNode().boundsInWindow
    var drawn = false
    scenario.onActivity {
        val v = it.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }
        val x = r.center.x.toInt(); val y = (r.bottom + dyDp * 2).toInt()
        drawn = b.getPixel(x, y) != b.getPixel(x + 20, y)
    }
    return drawn
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TodayTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = forgetViewModelFactory()

    // Job 5: Today's progress, week strip, taking a dose, registered doses and a refused future dose.
    @Test
    fun todayShowsProgressAndTakesOnlyTodaysDoses() {
        val today = LocalDate.now()
        runBlocking { repository().updatePreferences(Preferences(userName = "Lucía")) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.show("Añade un medicamento y elige sus horarios.")
            thread {
                runBlocking { listOf("Ibuprofeno", "Omeprazol").forEach { repository().save(Medication(name = it), listOf(1439), Repeat.DAILY, 127, today) } }
            }
            rule.show("0 de 2 tomadas")
            rule.onNodeWithText(", Lucía", substring = true).assertExists()
            rule.onNodeWithText("2 pendientes").assertExists()
            rule.onNodeWithText("Añade un medicamento y elige sus horarios.").assertDoesNotExist()
            assertFalse(rule.dot(scenario, today, 7.5f))
            rule.onNodeWithContentDescription("Tomar Ibuprofeno 23:59").performClick()
            rule.onNodeWithText("Sí, la he tomado").performClick()
            rule.show("1 de 2 tomadas")
            rule.onNodeWithText("1 pendientes").assertExists()
            assertTrue(rule.dot(scenario, today, 7.5f))
            val list = rule.list()
            list.performScrollToNode(hasText("Ver tomas registradas (1)"))
            rule.onNodeWithText("Ver tomas registradas (1)").performClick()
            list.performScrollToNode(hasText("Tomada"))
            rule.onNodeWithText("Ocultar tomas registradas").performClick()
            rule.show("Ver tomas registradas (1)")
            list.performScrollToIndex(0)
            val tomorrow = today.plusDays(1)
            rule.onNode(hasText("${tomorrow.dayOfMonth}") and isSelectable()).performClick()
            rule.show(formatDate(tomorrow))
            rule.onNodeWithText("0 de 2 tomadas").assertExists()
            rule.onNodeWithContentDescription("Tomar Ibuprofeno 23:59").performClick()
            rule.onNodeWithText("Sí, la he tomado").performClick()
            rule.show("Esta toma no se puede registrar ahora")
            rule.onNodeWithText("0 de 2 tomadas").assertExists()
        }
    }
}
