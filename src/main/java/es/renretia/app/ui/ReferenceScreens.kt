/*
 * Two Compose screens over local reference data. LibraryScreen reads catalog entries from
 * CimaLibrary on the IO dispatcher and publishes them into shared state holders that its helper
 * composables read and write. A non-null selection swaps the searchable list for a detail view
 * that shows the leaflet text as paragraph blocks. InteractionsScreen opens an InteractionStore
 * once, searches it as the query changes, and lets the user build a selection whose checked pairs
 * are listed when they carry a non-null third value.
 */
package es.renretia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary
import es.renretia.app.data.InteractionStore
import es.renretia.app.data.ReferenceDrug
import es.renretia.app.data.normalized
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun LibraryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val library = remember { CimaLibrary(context) }
    val entries = remember { mutableStateOf(emptyList<CatalogEntry>()) }
    val updated = remember { mutableStateOf("") }
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val selected = remember { mutableStateOf<CatalogEntry?>(null) }
    val leaflet = remember { mutableStateOf<String?>(null) }
    val leafletDate = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val savedOnly = remember { mutableStateOf(false) }
    var showSaved by savedOnly
    val saved = remember { mutableStateOf(emptySet<String>()) }

    // Reads the catalog on IO and collects the registrations whose leaflet lookup is non-null,
    // then hands both to reloadLibrary on the main dispatcher so all state holders are set in one
    // step.
    suspend fun reload() {
        withContext(Dispatchers.IO) {
            val loaded = loadCatalogEntries(library)
            // Registrations whose leaflet is stored on the device.
            val available = loaded.filter { library.leaflet(it) != null }.map { it.registration }.toSet()
            withContext(Dispatchers.Main) {
                reloadLibrary(loaded, library, available, entries, updated, saved)
            }
        }
    }

    // Runs once when the screen enters composition; if reading fails, entries stay empty and only
    // the status message explains why.
    LaunchedEffect(Unit) {
        try {
            reload()
        } catch (_: Exception) {
            status.value = "No se puede leer el catálogo guardado. Descárgalo de nuevo."
        }
    }
    // A selected entry replaces the whole list, and the back gesture clears the selection to bring
    // the list back.
    selected.value?.let { opened ->
        BackHandler { selected.value = null }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { LibraryHeader(selected) }
            item { LibraryEntryDetail(opened) }
            item { LibraryDownloadButton(scope, library, opened, busy, leaflet, status, leafletDate, entries, updated, saved)(this) }
            item { LibraryStatusText(leaflet, leafletDate, status)(this) }
            // Paragraphs are separated by a newline, optional whitespace and another newline, and
            // blank pieces are dropped, so "A\n\nB\n \nC" yields three blocks.
            leaflet.value?.let { text ->
                val blocks = text.split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }
                items(blocks) { block -> LeafletBlock(block) }
            }
        }
        // Returning here stops the search list below from being composed while the detail view is
        // shown.
        return
    }
    var results by remember { mutableStateOf(emptyList<CatalogEntry>()) }
    // Any change to the catalog, query, saved-only toggle or saved set restarts this effect and
    // cancels a pending delay, so filtering runs only after 150 ms without further changes.
    LaunchedEffect(entries.value, query, showSaved, saved.value) {
        // Debounce typing before filtering.
        delay(150)
        // The state holders are passed rather than their values, so the filter reads whatever is
        // current when it runs on the Default dispatcher.
        results = withContext(Dispatchers.Default) { filterLibraryEntries(queryState, entries, savedOnly, saved) }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { LibrarySearchHeader() }
        item { LibraryIntro() }
        // The row receives reload so it can refresh the catalog and available leaflets.
        item { LibraryDownloadRow(scope, library, busy, status) { reload() } }
        item { LibraryStatusRow(status, updated, entries) }
        item {
            OutlinedTextField(
                query,
                onValueChange = { query = normalized(it) },
                label = { Text("Buscar en español") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth())
        }
        item { LibraryFilterRow(showSaved, saved) { showSaved = it } }
        // Called directly in the list scope so it adds one item per result.
        LibraryItemContent(results, scope, library, selected, status, leaflet, leafletDate, saved)
        // Also appears briefly before the first debounced filter finishes, because results starts
        // empty.
        if (results.isEmpty()) item { LibraryEmptyState(entries) }
        item { LibraryFooter() }
    }
}

@Composable
fun InteractionsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { mutableStateOf<InteractionStore?>(null) }
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<ReferenceDrug>()) }
    val selected = remember { mutableStateOf(emptyList<ReferenceDrug>()) }
    val pairs = remember { mutableStateOf(emptyList<Triple<ReferenceDrug, ReferenceDrug, String?>>()) }
    val checked = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // If opening fails, store stays null, searches return nothing and the error row is shown.
    LaunchedEffect(Unit) {
        try {
            store.value = withContext(Dispatchers.IO) { interactionStore(context) }
        } catch (_: Exception) {
            error.value = "No se puede abrir la base de interacciones."
        }
    }
    // Keyed on the store, so the previous instance is closed when the store changes or the screen
    // leaves composition.
    DisposableEffect(store.value) {
        val opened = store.value
        onDispose { opened?.close() }
    }
    // A null store gives an empty hit list through orEmpty.
    LaunchedEffect(query.value, store.value) { hits.value = withContext(Dispatchers.IO) { store.value?.search(query.value).orEmpty() } }
    LazyColumn(
        Modifier.fillMaxSize().testTag("interactions-list"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { InteractionsHeader() }
        item { InteractionsIntro() }
        item { InteractionsSearchHeader() }
        if (error.value.isNotBlank()) item { InteractionsError(error) }
        // The "selected-" prefix keeps these keys distinct from the bare ids used by the hit rows
        // in the same list.
        items(selected.value, key = { "selected-" + it.id }) { drug ->
            SelectedDrugRow(drug, selected, checked)
        }
        item { InteractionsSearchField(query) }
        // Hits appear only while the query is non-blank, and drugs already selected are left out
        // by id.
        if (query.value.isNotBlank()) items(hits.value.filter { hit -> selected.value.none { it.id == hit.id } }, key = { it.id }) { hit ->
            TextButton(AddDrugAction(hit, selected, query, checked)) { with(DrugAddLabel(hit)) { Content() } }
        }
        item { with(CheckButtonItem(scope, selected, store, pairs, checked)) { Content() } }
        // Only pairs with a non-null third value are listed, each keyed by its two drug ids.
        if (checked.value) pairs.value.filter { it.third != null }.let { found ->
            items(found.size, key = { found[it].first.id to found[it].second.id }) { index -> with(ComparisonItemContent(found)) { Content(index) } }
        }
        // The footer receives every pair, including those without a third value.
        if (checked.value) item { InteractionsPairsFooter(pairs) }
        item { InteractionsFooter() }
    }
}
