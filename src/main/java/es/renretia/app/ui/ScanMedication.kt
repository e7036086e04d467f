/*
 * Lets the user pick an image of a medication box and turns it into an editable name and dose. The
 * picker callback runs barcode and text recognition in a coroutine and writes into shared Compose
 * state (busy, error, candidates, drafts); the rest of the composable draws from that state.
 * Barcodes and recognised text are searched for a national code, which is passed with the library
 * and the state to lookupScanCandidate; recognised lines that look like words become selectable
 * candidates. The confirm button receives the drafts, the raw text and the flags, together with
 * onApply.
 */
package es.renretia.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import es.renretia.app.data.CimaLibrary
import es.renretia.app.data.ScanText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Dose written in a presentation name, e.g. "600 MG". */
private fun doseIn(name: String) =
    Regex("""\d+(?:[.,]\d+)?\s*(?:MG|MCG|G|ML|UI)\b""", RegexOption.IGNORE_CASE).find(name)?.value.orEmpty()

/**
 * Reads a picture of a medication box: barcode and printed text → national code → CIMA name,
 * offered with the text lines as candidates; the chosen name and dose go to [onApply].
 */
@Composable
fun ScanMedication(onApply: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition keeps one library instance.
    val library = remember { CimaLibrary(context) }
    val busy = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val showResult = remember { mutableStateOf(false) }
    val draftName = remember { mutableStateOf("") }
    val draftDose = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf(emptyList<String>()) }
    val error = remember { mutableStateOf("") }
    // GetContent returns null when the user backs out of the picker, which leaves all state
    // untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy.value = true
            error.value = ""
            try {
                val image = loadInputImage(context, uri)
                // Both recognisers run on the same image one after the other; await suspends until
                // each ML Kit task ends, and a failed task throws into the catch below.
                val codes = BarcodeScanning.getClient().process(image).await().mapNotNull { it.rawValue }
                val words = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image).await().text
                text.value = (codes + words).joinToString("\n")
                // Keeps trimmed, distinct lines of at least three characters that contain a
                // letter; e.g. "600 MG" stays, while "12" and "---" are dropped.
                candidates.value = words.lines().map { it.trim() }.filter { line -> line.length >= 3 && line.any { it.isLetter() } }.distinct()
                // Cleared before the lookup so a name from an earlier scan doesn't carry over; the
                // result opens even when no code is found, so the user can pick or type a name.
                draftName.value = ""
                showResult.value = true
                // Each barcode on its own first: the digits of the printed text must not join them.
                val code = (codes + words).firstNotNullOfOrNull { ScanText.nationalCode(it) }
                if (code == null) error.value = "No se ha encontrado el código nacional. Elige o escribe el nombre."
                else lookupScanCandidate(library, code, busy, draftName, candidates, error)
                // Taken from whatever name the lookup left, so an empty name gives an empty dose;
                // e.g. "IBUPROFENO 600 MG COMPRIMIDOS" gives "600 MG".
                draftDose.value = doseIn(draftName.value)
            } catch (e: Exception) {
                // Cancellation is rethrown, so leaving the screen ends the coroutine instead of
                // showing a read error.
                if (e is CancellationException) throw e
                error.value = "No se ha podido leer la imagen."
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays stuck
                // on "Leyendo la caja…".
                busy.value = false
            }
        }
    }
    SecondaryButton(if (busy.value) "Leyendo la caja…" else "Escanear la caja", Icons.Outlined.PhotoCamera) {
        // Ignored while a scan is running, so a second scan can't start over the first.
        if (!busy.value) picker.launch("image/*")
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    if (showResult.value) {
        candidates.value.forEach { candidate ->
            Row(
                Modifier.fillMaxWidth().selectable(draftName.value == candidate) { draftName.value = candidate.take(100); draftDose.value = doseIn(candidate) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(draftName.value == candidate, null)
                ScanMedicationCandidateLabel(candidate)
            }
        }
        OutlinedTextField(draftName.value, { draftName.value = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("Nombre leído") })
        // The dose field has no length cap, unlike the name.
        OutlinedTextField(draftDose.value, { draftDose.value = it }, Modifier.fillMaxWidth(), label = { Text("Dosis leída") })
        ScanMedicationConfirmButton(onApply, draftName, draftDose, showResult, text, busy)
    }
}
