package es.renretia.app.ui

import androidx.compose.runtime.MutableState
import es.renretia.app.data.ReferenceDrug

/*
 * Añade el fármaco al conjunto seleccionado, limpia la búsqueda y
 * marca los resultados como pendientes de comprobar.
 */
internal class AddDrugAction(
    private val drug: ReferenceDrug,
    private val selected: MutableState<List<ReferenceDrug>>,
    private val query: MutableState<String>,
    private val checked: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Any change to the selection makes earlier results stale, so checked is reset after the list
     * and query change.
     */
    override fun invoke() {
        setSelected(selected, selectedDrugs(selected) + drug)
        setQuery(query, "")
        setChecked(checked, false)
    }
}
