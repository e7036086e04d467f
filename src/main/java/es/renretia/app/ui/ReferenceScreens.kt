package es.renretia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
    var query by remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<CatalogEntry?>(null) }
    val details = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    var showSaved by remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(emptySet<String>()) }

    // Reads the catalogue and checks each leaflet off the main thread. The three states are then
    // set together on Main, so the list, date and saved set never disagree.
    suspend fun reload() {
        withContext(Dispatchers.IO) {
            val loaded = library.entries()
            // Registrations whose leaflet is stored on the device.
            val available = loaded.filter { library.leaflet(it) != null }.map { it.registration }.toSet()
            withContext(Dispatchers.Main) {
                entries.value = loaded
                updated.value = library.catalogDate()
                saved.value = available
            }
        }
    }

    // On a read failure the list stays empty and only the status message explains why.
    LaunchedEffect(Unit) {
        try {
            reload()
        } catch (_: Exception) {
            status.value = "No se puede leer el catálogo guardado. Descárgalo de nuevo."
        }
    }
    // While an entry is open, this detail list replaces the search screen and returns early. Back
    // clears the selection. Nothing below is composed meanwhile, so results and its filter effect
    // start fresh on return.
    selected.value?.let { opened ->
        BackHandler { selected.value = null }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { LibraryHeader(selected) }
            item { LibraryEntryDetail(opened) }
            item { LibraryActions(scope, library, opened, busy, details, status, error) { reload() } }
            item { LibraryLeafletHeader(details, error, status) }
            details.value?.let { leaflet ->
                val blocks = leaflet.split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }
                items(blocks) { block -> LeafletBlock(block) }
            }
        }
        return
    }
    var results by remember { mutableStateOf(emptyList<CatalogEntry>()) }
    // Any key change cancels the running effect, including its pending delay. Only the last change
    // within 150 ms filters.
    LaunchedEffect(entries.value, query, showSaved, saved.value) {
        // Debounce typing before filtering.
        delay(150)
        // The query is already normalised on input, so only the entry fields are normalised here.
        // A null holder or ATC never matches.
        results = withContext(Dispatchers.Default) {
            entries.value.filter { entry ->
                (!showSaved || entry.registration in saved.value) && (
                    query.isBlank() ||
                        catalogNormalise(entry.name).contains(query) ||
                        entry.holder?.let(::catalogNormalise)?.contains(query) == true ||
                        entry.atc?.let(::catalogNormalise)?.contains(query) == true
                    )
            }
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { LibrarySearchHeader() }
        item { LibraryIntro() }
        item { LibraryDownloadRow(scope, library, busy, status) { reload() } }
        item { LibraryStatusRow(status, updated, entries) }
        item {
            OutlinedTextField(
                query,
                onValueChange = { query = catalogNormalise(it) },
                label = { Text("Buscar en español") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth())
        }
        item { LibraryFilterRow(showSaved, saved) { showSaved = it } }
        // Lazy list keys must be unique. These three fields together have to tell every result
        // apart.
        items(results, key = { it.registration + it.nationalCodes.joinToString() + it.name }) { entry ->
            LibraryResultRow(entry, scope, library, selected, status, details, error, saved)
        }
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
    LaunchedEffect(Unit) {
        try {
            // If opening fails, store stays null and searches return nothing.
            store.value = withContext(Dispatchers.IO) { interactionStore(context) }
        } catch (_: Exception) {
            error.value = "No se puede abrir la base de interacciones."
        }
    }
    // The captured instance is closed when the store is replaced or the screen leaves composition.
    DisposableEffect(store.value) {
        val opened = store.value
        onDispose { opened?.close() }
    }
    LaunchedEffect(query.value, store.value) { hits.value = withContext(Dispatchers.IO) { store.value?.search(query.value).orEmpty() } }
    LazyColumn(
        Modifier.fillMaxSize().testTag("interactions-list"),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { InteractionsHeader() }
        item { InteractionsIntro() }
        item { InteractionsSearchHeader() }
        if (error.value.isNotBlank()) item { InteractionsError(error) }
        // The prefix keeps these keys distinct from hit keys in the same list.
        items(selected.value, key = { "selected-" + it.id }) { drug ->
            SelectedDrugRow(drug, selected, checked)
        }
        item { InteractionsSearchField(query) }
        if (query.value.isNotBlank()) items(hits.value.filter { hit -> selected.value.none { it.id == hit.id } }, key = { it.id }) { hit ->
            HitRow(hit, selected, query, checked)
        }
        item { InteractionsPairsHeader(scope, selected, store, pairs, checked) }
        // Pairs without interaction text are not listed.
        if (checked.value) items(pairs.value.filter { it.third != null }, key = { it.first.id + it.second.id }) { pair ->
            PairRow(pair)
        }
        if (checked.value) item { InteractionsPairsFooter(pairs) }
        item { InteractionsFooter() }
    }
}
