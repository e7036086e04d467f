/*
 * Label for a row that adds a drug, showing Añadir followed by its display name.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import es.renretia.app.data.ReferenceDrug

internal class DrugAddLabel(private val drug: ReferenceDrug) {
    @Composable
    fun RowScope.Content() {
        Text("Añadir " + drug.displayName)
    }
}
