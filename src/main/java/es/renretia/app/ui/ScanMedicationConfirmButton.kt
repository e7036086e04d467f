/*
 * Shows a button that passes the trimmed draft name and dose to onApply, then hides the result and
 * clears the text state.
 */
package es.renretia.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ScanMedicationConfirmButton(
    onApply: (String, String) -> Unit,
    draftName: MutableState<String>,
    draftDose: MutableState<String>,
    showResult: MutableState<Boolean>,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            onApply(draftName.value.trim(), draftDose.value.trim())
            showResult.value = false
            text.value = ""
        },
        enabled = draftName.value.isNotBlank() && !busy.value,
    ) {
        Text("Anadir a la lista")
    }
}
