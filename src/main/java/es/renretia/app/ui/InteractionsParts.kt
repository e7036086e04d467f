/*
 * Building blocks of the interactions screen, working on MutableState holders passed in by the
 * caller. The small internal helpers read or write those holders, and the composables here change
 * state through them. Removing a selected drug also clears the checked flag. Each compared pair
 * gets a card with its level in Spanish, and the footer counts the pairs with a known interaction.
 */
package es.renretia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.renretia.app.data.InteractionStore
import es.renretia.app.data.ReferenceDrug

/**
 * Builds a new InteractionStore on each call.
 */
internal fun interactionStore(context: Context) = InteractionStore(context)
internal fun selectedDrugs(selected: MutableState<List<ReferenceDrug>>) = selected.value
/**
 * Nullable: returns null while the holder has no store.
 */
internal fun storeValue(store: MutableState<InteractionStore?>) = store.value
internal fun setSelected(selected: MutableState<List<ReferenceDrug>>, drugs: List<ReferenceDrug>) { selected.value = drugs }
internal fun setQuery(query: MutableState<String>, text: String) { query.value = text }
internal fun setChecked(checked: MutableState<Boolean>, value: Boolean) { checked.value = value }
/**
 * Each result holds two drugs and a level, where null stands for no known interaction.
 */
internal fun setResults(
    results: MutableState<List<Triple<ReferenceDrug, ReferenceDrug, String?>>>,
    list: List<Triple<ReferenceDrug, ReferenceDrug, String?>>,
) { results.value = list }

@Composable
fun InteractionsHeader() = Text("Interacciones", style = MaterialTheme.typography.headlineMedium)

@Composable
fun InteractionsIntro() = Text(
    "Elige dos o más principios activos para ver si se conoce alguna interacción entre ellos. Consulta siempre a tu médico o farmacéutico.",
    style = MaterialTheme.typography.bodyMedium,
)

@Composable
fun InteractionsSearchHeader() = Text("Tu selección", style = MaterialTheme.typography.titleMedium)

@Composable
fun InteractionsError(error: MutableState<String>) = Text(error.value, color = MaterialTheme.colorScheme.error)

/** A chosen drug; removing it makes earlier results stale. */
@Composable
fun SelectedDrugRow(drug: ReferenceDrug, selected: MutableState<List<ReferenceDrug>>, checked: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(drug.displayName, Modifier.weight(1f))
        // Removes the drug by data-class equality (same id and name); clearing checked marks
        // earlier results as needing a new check.
        IconButton({ setSelected(selected, selectedDrugs(selected) - drug); setChecked(checked, false) }) {
            Icon(Icons.Outlined.Close, "Quitar ${drug.displayName}")
        }
    }
}

@Composable
fun InteractionsSearchField(query: MutableState<String>) = OutlinedTextField(
    query.value,
    { setQuery(query, it) },
    Modifier.fillMaxWidth(),
    label = { Text("Buscar principio activo") },
    singleLine = true,
)

/** One checked pair and its level in Spanish. */
@Composable
fun ColumnScope.ReferenceComparisonCard(drug: ReferenceDrug, otherDrug: ReferenceDrug, level: String?) {
    Column(Modifier.padding(16.dp)) {
        Text("${drug.displayName} + ${otherDrug.displayName}", style = MaterialTheme.typography.titleMedium)
        // Major, Moderate and Minor are translated; any other non-null level is shown as it is,
        // and null reads "no conocida".
        Text(
            "Interacción " + when (level) {
                "Major" -> "grave"
                "Moderate" -> "moderada"
                "Minor" -> "leve"
                else -> level ?: "no conocida"
            },
        )
    }
}

@Composable
fun InteractionsPairsFooter(pairs: MutableState<List<Triple<ReferenceDrug, ReferenceDrug, String?>>>) {
    // Only pairs with a non-null level count; e.g. three pairs with one level give "1 de 3 pares
    // con interacción conocida".
    val found = pairs.value.count { it.third != null }
    Text(
        if (found == 0) "No se conoce ninguna interacción entre los ${pairs.value.size} pares comprobados."
        else "$found de ${pairs.value.size} pares con interacción conocida.",
    )
}

@Composable
fun InteractionsFooter() = Text(
    "La base de interacciones viene incluida en la app y se consulta sin conexión.",
    style = MaterialTheme.typography.bodySmall,
)
