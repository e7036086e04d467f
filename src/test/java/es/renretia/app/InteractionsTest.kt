/*
 * Exercises the interaction checker through the UI and tests the pieces behind it directly.
 * InteractionStore search and level read the store's reference drugs and pairs by ids such as
 * D0002, with English level strings, while the screen shows Spanish labels. ReferenceAliases turns
 * Spanish input into the English reference name and builds the Spanish · English display text. The
 * UI test adds three drugs by query, checks every pair, then removes one.
 */
package es.renretia.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import es.renretia.app.data.InteractionStore
import es.renretia.app.data.ReferenceAliases
import es.renretia.app.data.ReferenceDrug
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InteractionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = forgetViewModelFactory()

    /**
     * Display form joins the Spanish and English names with " · ", matching
     * ReferenceAliases.display as the last test shows.
     */
    private val asa = "Ácido acetilsalicílico · Acetylsalicylic acid"
    private val ibu = "Ibuprofeno · Ibuprofen"
    private val war = "Warfarina · Warfarin"

    private fun show(text: String) {
        // Scrolls the tagged list until the text is there, so rows below the fold can be asserted
        // or clicked.
        rule.onNodeWithTag("interactions-list").performScrollToNode(hasText(text))
    }

    private fun add(query: String, name: String) {
        rule.onNodeWithText("Buscar principio activo").performTextInput(query)
        // Suggestions appear after the query is typed, so this waits up to 5 s for the add button.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Añadir $name").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Añadir $name").performClick()
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    // Job 15: search Spanish names, pick three, check, every pair's level shown; removing one resets.
    @Test
    fun checksEachPairAndResetsOnRemove() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Interacciones").performClick()
            add("aspirina", asa)
            add("Ibuprofeno", ibu)
            add("warf", war)
            show("Comprobar selecciones")
            rule.onNodeWithText("Comprobar selecciones").performClick()
            // Waits for the result to appear before reading the summary.
            rule.waitUntil(5000) { count("Interacción grave") + count("Interacción moderada") > 0 }
            show("3 de 3 pares con interacción conocida.")
            // Three drugs make 3 × 2 / 2 = 3 pairs, each with its own level.
            for ((pair, level) in listOf("$asa + $ibu" to "moderada", "$asa + $war" to "grave", "$ibu + $war" to "grave")) {
                show(pair)
                // The pair text and its level label must share a parent, so each level is tied to
                // its own pair.
                rule.onNode(hasText(pair) and hasParent(hasAnyChild(hasText("Interacción $level")))).assertExists()
            }
            show(war)
            rule.onNodeWithContentDescription("Quitar $war").performClick()
            rule.waitForIdle()
            // Removing a drug clears every level label rather than keeping the old results.
            assertEquals(0, count("Interacción grave") + count("Interacción moderada"))
            assertEquals(0, count(war))
        }
    }

    // InteractionStore.search: aliases resolve (accents, case, spaces ignored); % and _ are literal.
    @Test
    fun searchResolvesAliasesAndMatchesLiterally() {
        val store = InteractionStore(app())
        val asa = listOf(ReferenceDrug("D0002", "Acetylsalicylic acid"))
        assertEquals(asa, store.search("Aspirina"))
        // Surrounding spaces, upper case and missing accents still resolve through the alias.
        assertEquals(asa, store.search(" ACIDO ACETILSALICILICO "))
        assertEquals(listOf(ReferenceDrug("D0001", "Acetaminophen")), store.search("paracetamol"))
        // A prefix matches, and here only Ibuprofen matches.
        assertEquals(listOf("Ibuprofen"), store.search("ibup").map { it.name })
        assertEquals(emptyList<ReferenceDrug>(), store.search("%"))
        assertEquals(emptyList<ReferenceDrug>(), store.search("_"))
        // If _ matched any character, "in_" would match Acetaminophen, which contains "ino"; it
        // returns nothing.
        assertEquals(emptyList<ReferenceDrug>(), store.search("in_"))
        // Each test opens its own store and closes it at the end.
        store.close()
    }

    // InteractionStore.level: the pair is found in either order; no pair gives null.
    @Test
    fun levelLooksUpSortedPair() {
        val store = InteractionStore(app())
        assertEquals("Major", store.level("D0002", "D0022"))
        assertEquals("Major", store.level("D0022", "D0002"))
        assertEquals("Moderate", store.level("D0011", "D0002"))
        // A pair with no recorded interaction gives null, not an empty level.
        assertNull(store.level("D0011", "D0001"))
        store.close()
    }

    // ReferenceAliases: Spanish input maps to the English name, others pass unchanged; display joins both.
    @Test
    fun aliasesQueryAndDisplay() {
        assertEquals("Warfarin", ReferenceAliases.query("warfarina"))
        assertEquals("Acetylsalicylic acid", ReferenceAliases.query("ASPIRINA "))
        assertEquals("Acetylsalicylic acid", ReferenceAliases.query("acido acetilsalicilico"))
        // A name with no alias passes through unchanged, keeping its lower case.
        assertEquals("omeprazol", ReferenceAliases.query("omeprazol"))
        assertEquals(ibu, ReferenceAliases.display("Ibuprofen"))
        // A name with no Spanish alias is displayed alone.
        assertEquals("Omeprazole", ReferenceAliases.display("Omeprazole"))
    }
}
