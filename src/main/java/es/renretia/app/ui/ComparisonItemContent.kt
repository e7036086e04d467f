/*
 * Renders one result of the pairwise check as a full-width card, taking the drug pair and its
 * possibly null level by position.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import es.renretia.app.data.ReferenceDrug

// Tarjeta con el resultado de la comprobación de un par de fármacos.
internal class ComparisonItemContent(
    private val items: List<Triple<ReferenceDrug, ReferenceDrug, String?>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items.
        val (drug, otherDrug, level) = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            ReferenceComparisonCard(drug, otherDrug, level)
        }
    }
}
