package es.renretia.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ScanMedicationConfirmButton(
    onApply: (String, String) -> Unit,
    draftName: androidx.compose.runtime.MutableState<String>,
    draftDose: androidx.compose.runtime.MutableState<String>,
    showResult: androidx.compose.runtime.MutableState<Boolean>,
    text: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Sends trimmed name and dose, then hides the result and clears the scanned text. Disabled
    // while the name is blank or a lookup is running.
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
