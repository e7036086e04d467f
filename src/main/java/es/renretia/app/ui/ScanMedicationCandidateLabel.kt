/*
 * Renders one candidate string as plain text, and the RowScope receiver limits calls to the
 * content of a Row.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ScanMedicationCandidateLabel(candidate: String) {
    Text(candidate)
}
