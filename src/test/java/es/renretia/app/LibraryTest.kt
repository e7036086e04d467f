/*
 * Runs the library against CimaServer, a local HTTPS stub on port 443 that serves a TSV file. The
 * companion starts it before all tests and installs a process-wide SSL socket factory that trusts
 * the stub's keystore. serve() restarts the stub with a different data file. The UI test
 * downloads, searches, saves a leaflet and then stops the stub to simulate being offline.
 * catalogueRules calls CimaLibrary directly and checks progress reports, refusals and that failed
 * downloads leave the stored catalogue in place.
 */
package es.renretia.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import es.renretia.app.data.CimaLibrary
import java.io.File
import java.nio.file.Path
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.cima.CimaServer

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LibraryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = forgetViewModelFactory()

    /**
     * Substring match with a 10 s wait, since downloads and filtering finish after the tap.
     */
    private fun shows(text: String) = rule.show(text, substring = true, timeout = 10_000)

    /**
     * Waits until no node contains the text, for filters that hide rows.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    // Job 14: download the catalogue, search, save a leaflet, filter saved, read it offline.
    @Test
    fun downloadsSearchesAndReadsLeafletOffline() {
        serve()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("Biblioteca")
            tap("Descargar catálogo")
            // The default stub file yields 7 entries, the same count catalogueRules expects at its
            // end.
            shows("7 de 7 presentaciones")
            shows("IBUPROFENO CINFA")
            rule.onNodeWithText("Buscar en español").performTextInput("cápsulas")
            gone("IBUPROFENO CINFA")
            shows("OMEPRAZOL CINFA")
            // "acido" without the accent still finds ÁCIDO, so the search ignores accents.
            rule.onNodeWithText("Buscar en español").performTextReplacement("acido")
            gone("OMEPRAZOL CINFA")
            shows("ÁCIDO ACETILSALICÍLICO STADA")
            tap("ÁCIDO ACETILSALICÍLICO STADA")
            tap("Guardar prospecto sin conexión")
            // After saving, the button becomes "Actualizar prospecto" and the leaflet's first
            // section is shown.
            shows("Actualizar prospecto")
            shows("Qué es y para qué se utiliza")
            tap("Volver a la búsqueda")
            rule.onNodeWithText("Buscar en español").performTextReplacement("")
            shows("IBUPROFENO CINFA")
            // The only toggleable node; turning it on keeps just saved leaflets.
            rule.onNode(isToggleable()).performClick()
            gone("IBUPROFENO CINFA")
            shows("ÁCIDO ACETILSALICÍLICO STADA")
            // Stopping the stub makes every later request fail.
            server.stop()
            tap("Descargar catálogo")
            shows("No se pudo descargar el catálogo de AEMPS")
            // The failed download keeps the earlier catalogue, so the saved item can still be
            // opened.
            tap("ÁCIDO ACETILSALICÍLICO STADA")
            tap("Actualizar prospecto")
            shows("No se pudo descargar desde AEMPS")
            // A failed refresh still shows the saved leaflet text.
            shows("Qué es y para qué se utiliza")
        }
    }

    // CimaLibrary rules: paging to totalFilas, failed downloads keep the catalogue, bad registrations refused, lookups replace.
    @Test
    fun catalogueRules() = runBlocking {
        serve()
        val library = CimaLibrary(app())
        val progress = mutableListOf<Pair<Int, Int>>()
        library.downloadCatalog { n, total -> progress += n to total }
        // Pages of 3 up to totalFilas 7 report 3, 6 and then 7 for the short last page.
        assertEquals(listOf(3 to 7, 6 to 7, 7 to 7), progress)
        // The first row, a/b with code 999999, is bad, so the whole download fails. The same file
        // lets 653229 be looked up alone, and that lookup replaces the name with OTRO.
        serve(File.createTempFile("bad", ".tsv").apply { writeText("a/b\t999999\tMALO\tL\tP\tA::B\n1\t653229\tOTRO\tL\tP\tA::B\n") }.toPath())
        assertTrue(runCatching { library.downloadCatalog { _, _ -> } }.isFailure)
        assertTrue(runCatching { library.lookupNationalCode("999999") }.isFailure)
        library.lookupNationalCode("653229")
        assertEquals(listOf("OTRO"), library.entries().filter { "653229" in it.nationalCodes }.map { it.name })
        // An empty file also fails, and the catalogue keeps its 7 entries.
        serve(File.createTempFile("empty", ".tsv").toPath())
        assertTrue(runCatching { library.downloadCatalog { _, _ -> } }.isFailure)
        assertEquals(7, library.entries().size)
    }

    companion object {
        /**
         * Shared by the stub server and the trusting socket factory.
         */
        private val keystore = Path.of("target/cima.p12")
        lateinit var server: CimaServer

        fun serve(data: Path = Path.of("stubs/cima/cima-data.tsv")) {
            // Stops the running stub first, because the new one binds the same port 443.
            if (::server.isInitialized) server.stop()
            server = CimaServer.start(443, keystore, data)
        }

        @BeforeClass @JvmStatic
        fun start() {
            serve()
            // Sets the default for every HttpsURLConnection in the process, which is how
            // CimaLibrary's requests reach the stub.
            HttpsURLConnection.setDefaultSSLSocketFactory(CimaServer.trustingFactory(keystore))
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
