/*
 * Runs the pairwise interaction check for the current drug selection. The button is enabled only
 * when at least two drugs are selected and a store is loaded. A click launches a coroutine that
 * builds every pair on Dispatchers.IO and looks up a level for each. It then publishes the list
 * and sets the checked flag.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import es.renretia.app.data.InteractionStore
import es.renretia.app.data.ReferenceDrug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Botón que calcula, en segundo plano, el nivel de interacción de cada
 * par de fármacos seleccionados y marca los resultados como comprobados.
 */
internal class CheckButtonItem(
    private val scope: CoroutineScope,
    private val selected: MutableState<List<ReferenceDrug>>,
    private val store: MutableState<InteractionStore?>,
    private val results: MutableState<List<Triple<ReferenceDrug, ReferenceDrug, String?>>>,
    private val checked: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val canCheck = selectedDrugs(selected).size >= 2 && storeValue(store) != null
        MainButton("Comprobar selecciones", enabled = canCheck) {
            scope.launch {
                // The selection is read once here, so a change during the check cannot mix lists.
                val drugs = selectedDrugs(selected)
                val resultList = withContext(Dispatchers.IO) {
                    buildList<Triple<ReferenceDrug, ReferenceDrug, String?>> {
                        for (i in drugs.indices) {
                            // j starts at i + 1, so each unordered pair appears once and no drug
                            // is paired with itself; A, B and C give A-B, A-C and B-C.
                            for (j in i + 1 until drugs.size) {
                                // The store is read again for each pair, so if it has become null
                                // since the button was enabled, that pair gets a null level.
                                val currentStore = storeValue(store)
                                val pair =
                                    Triple(
                                        drugs[i],
                                        drugs[j],
                                        if (currentStore != null)
                                            currentStore.level(
                                                drugs[i].id,
                                                drugs[j].id,
                                            )
                                        else null
                                    )
                                add(pair)
                            }
                        }
                    }
                }
                // Results are replaced before checked becomes true, so the flag never marks stale
                // results.
                setResults(results, resultList)
                setChecked(checked, true)
            }
        }
    }
}
