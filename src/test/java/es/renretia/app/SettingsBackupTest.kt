package es.renretia.app

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import es.renretia.app.data.Preferences
import org.junit.Before
import es.renretia.app.data.BackupCodec
import es.renretia.app.data.Medication
import es.renretia.app.data.Repeat
import es.renretia.app.data.ThemeChoice
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsBackupTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = forgetViewModelFactory()

    private fun prefs() = runBlocking { repository().preferences.first() }
    private fun names() = runBlocking { repository().medications.first().map { it.name } }
    private fun add(name: String) = runBlocking { repository().save(Medication(name = name), listOf(480), Repeat.DAILY, 0, LocalDate.now()) }
    private fun tap(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text).performClick() }
    private fun switchBy(text: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(text, substring = true)))
    private fun sliderBy(text: String, v: Float) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnySibling(hasText(text, substring = true)))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
    private fun wait(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }
    private fun shown(m: SemanticsMatcher) = wait { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(text: String) = shown(hasText(text, substring = true))

    private fun ActivityScenario<MainActivity>.pick(action: String, data: Intent) = onActivity {
        val shadow = shadowOf(it)
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadow.receiveResult(request, Activity.RESULT_OK, data)
    }

    private fun launchSettings() = ActivityScenario.launch(MainActivity::class.java).also { rule.onNodeWithText("Ajustes").performClick() }

    // Job 11: name, simple mode, text size, theme, tone, volume, vibration and privacy are stored and shown.
    @Test
    fun settingsAreStoredAndShown() {
        launchSettings().use { scenario ->
            val title = { rule.onNodeWithText("Tu nombre").getBoundsInRoot().let { it.bottom - it.top } }
            val before = title()
            rule.onNode(hasSetTextAction()).performTextInput("Marta")
            rule.onNodeWithText("Guardar nombre").performClick()
            shown(hasText("Guardar nombre") and isNotEnabled())
            switchBy("Modo sencillo").performClick()
            shown("Abrir historial")
            val simple = title()
            sliderBy("Tamaño del texto", 1.3f)
            wait { title() > simple }
            rule.onNodeWithText("Tamaño del texto: 130 %").assertExists()
            tap("Oscuro")
            shown(hasText("Oscuro") and isSelected())
            tap("Elegir tono")
            scenario.pick(RingtoneManager.ACTION_RINGTONE_PICKER, Intent())
            shown("Tono: Sin sonido")
            sliderBy("Volumen de la alarma", 3f)
            assertEquals(3, app().getSystemService(AudioManager::class.java)?.getStreamVolume(AudioManager.STREAM_ALARM))
            switchBy("Vibración").performClick()
            shown(isOff() and hasAnySibling(hasText("Vibración")))
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("Ocultar el nombre", substring = true))
            switchBy("Ocultar el nombre").performClick()
            shown(isOn() and hasAnySibling(hasText("Ocultar el nombre", substring = true)))
            assertEquals(Preferences(userName = "Marta", theme = ThemeChoice.DARK, textScale = 1.3f, simpleMode = true, sound = "silent", vibrate = false, lockPrivacy = true), prefs())
            assertTrue(before < simple)
            rule.onNodeWithText("Hoy").performClick()
            shown(", Marta")
        }
    }

    // Job 12: after looking at a later day on Today, the export through the document picker writes a file that BackupCodec.decode accepts.
    @Test
    fun exportWritesADecodableBackup() {
        add("Ibuprofeno")
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://documentos/copia.json")
        shadowOf(app().contentResolver).registerOutputStream(uri, out)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("${LocalDate.now().plusDays(2).dayOfMonth}").performClick()
            rule.onNodeWithText("Ajustes").performClick()
            tap("Exportar copia de seguridad")
            scenario.pick(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(uri))
            shown("Copia de seguridad guardada")
            assertEquals(listOf("Ibuprofeno"), BackupCodec.decode(out.toString()).medications.map { it.name })
        }
    }

    // Job 13: a foreign file is refused and the data stays; a backup shows its summary and, confirmed, brings its data back.
    @Test
    fun restoreRefusesForeignFileAndBringsBackupBack() {
        add("Ibuprofeno")
        val backup = File.createTempFile("backup", ".json").apply { writeText(runBlocking { repository().exportData() }) }
        val doses = BackupCodec.decode(backup.readText()).occurrences.size
        add("Paracetamol")
        val foreign = File.createTempFile("foto", ".json").apply { writeText("hola") }
        launchSettings().use { scenario ->
            tap("Recuperar una copia")
            scenario.pick(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(foreign)))
            shown("El archivo no es una copia válida de myMeds o supera 50 MB.")
            assertEquals(listOf("Ibuprofeno", "Paracetamol"), names())
            shown("Exportar copia de seguridad")
            tap("Recuperar una copia")
            scenario.pick(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(backup)))
            shown("1 medicamentos y $doses tomas.")
            rule.onNodeWithText("¿Recuperar esta copia?").assertExists()
            rule.onNodeWithText("Recuperar").performClick()
            wait { names() == listOf("Ibuprofeno") }
        }
    }
}
