package es.renretia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import es.renretia.app.data.ScanText
import java.io.File
import java.nio.file.Path
import javax.net.ssl.HttpsURLConnection
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import stubs.cima.CimaServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ScanTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = forgetViewModelFactory()

    private fun shows(text: String) = rule.show(text, substring = true, timeout = 10_000)

    private fun picture(code: String?): Uri {
        val bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val bars = code?.let { EAN13Writer().encode(it, BarcodeFormat.EAN_13, 600, 300) }
        for (x in 0 until 600) for (y in 0 until 300) if (bars?.get(x, y) == true) bitmap.setPixel(x, y, Color.BLACK)
        val file = File.createTempFile("box", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        return Uri.fromFile(file)
    }

    private fun scan(scenario: ActivityScenario<MainActivity>, code: String?) {
        rule.onNodeWithText("Escanear la caja").performClick()
        rule.waitForIdle()
        scenario.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture(code)))
        }
    }

    private fun editor(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        rule.onNodeWithText("Añadir medicamento", useUnmergedTree = true).performClick()
        block(it)
    }

    // Job 16: a picked box picture's EAN-13 resolves through CIMA to the editor's name and dose.
    @Test
    fun scannedBoxFillsNameAndDose() = editor { scenario ->
        scan(scenario, "8470006532294")
        shows("IBUPROFENO CINFA 600 MG COMPRIMIDOS")
        rule.onNode(hasText("Dosis leída") and hasText("600 MG")).assertExists()
        rule.onNodeWithText("Anadir a la lista").performClick()
        rule.onNode(hasText("Nombre") and hasText("IBUPROFENO CINFA 600 MG", substring = true)).assertExists()
        rule.onNode(hasText("Dosis") and hasText("600 MG")).assertExists()
    }

    // Scan branches: no code in the picture, or a failed AEMPS lookup, leave the name to be typed.
    @Test
    fun scanWithoutCodeOrLookupLeavesNameToType() = editor { scenario ->
        scan(scenario, null)
        shows("No se ha encontrado el código nacional. Elige o escribe el nombre.")
        rule.onNodeWithText("Anadir a la lista").assertIsNotEnabled()
        scan(scenario, "8470001234568")
        shows("No se pudo consultar AEMPS. Puedes elegir o escribir el nombre.")
        rule.onNodeWithText("Nombre leído").performTextInput("Ibuprofeno")
        rule.onNodeWithText("Anadir a la lista").performClick()
        rule.onNode(hasText("Nombre") and hasText("Ibuprofeno")).assertExists()
    }

    // ScanText rules: AI 712 in GS1, GTIN-14 with a leading zero, bad check digit, "C.N." text, nothing found.
    @Test
    fun nationalCodeRules() {
        assertEquals("680165", ScanText.nationalCode("010401234567890110LOT7\u001D712680165"))
        assertEquals("653229", ScanText.nationalCode("(01)08470006532294(17)270101"))
        assertEquals(null, ScanText.nationalCode("8470006532295"))
        assertEquals("654233", ScanText.nationalCode("ALDOCUMAR 3 mg\nC.N. 654233"))
        assertEquals(null, ScanText.nationalCode("IBUPROFENO CINFA"))
    }

    companion object {
        private val keystore = Path.of("target/cima.p12")
        private lateinit var server: CimaServer

        @BeforeClass @JvmStatic
        fun start() {
            server = CimaServer.start(443, keystore, Path.of("stubs/cima/cima-data.tsv"))
            HttpsURLConnection.setDefaultSSLSocketFactory(CimaServer.trustingFactory(keystore))
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
