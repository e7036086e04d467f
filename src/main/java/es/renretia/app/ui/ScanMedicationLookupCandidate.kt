/*
 * Looks up a national code in the library and fills the draft name and candidate list from the
 * entry it returns. A failed lookup sets the error message instead, and busy stays true only while
 * the call runs.
 */
package es.renretia.app.ui

import es.renretia.app.data.CimaLibrary
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun lookupScanCandidate(
    library: CimaLibrary,
    cn: String,
    busy: MutableState<Boolean>,
    draftName: MutableState<String>,
    candidates: MutableState<List<String>>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        val entry = library.lookupNationalCode(cn)
        // Caps the draft name at 100 characters, while the candidate list keeps the full name.
        draftName.value = entry.name.take(100)
        // Puts the found name first, and distinct drops any later copy, so [B, A] with A found
        // becomes [A, B].
        candidates.value = (listOf(entry.name) + candidates.value).distinct()
    } catch (e: Exception) {
        // Cancellation must propagate to the coroutine
        if (e is CancellationException) throw e
        error.value = "No se pudo consultar AEMPS. Puedes elegir o escribir el nombre."
    } finally {
        // Runs on success, failure and cancellation, so busy is always cleared afterwards.
        busy.value = false
    }
}
