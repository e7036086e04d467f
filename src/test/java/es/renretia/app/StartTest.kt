package es.renretia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import es.renretia.app.data.Preferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity opens on Today with the stored name; also the README's screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = forgetViewModelFactory()

    @Test
    fun opensTodayWithTheStoredName() {
        runBlocking { repository().updatePreferences(Preferences(userName = "Lucía")) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Lucía", substring = true).assertExists()
            rule.onNodeWithText("Tu medicación de hoy").assertExists()
            scenario.onActivity { it.screenshot("target/start.png") }
            assertTrue(File("target/start.png").length() > 1000)
        }
    }
}
