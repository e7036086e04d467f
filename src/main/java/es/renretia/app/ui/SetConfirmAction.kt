/*
 * Builds a click handler that stores the given occurrence in the confirm holder, replacing any
 * earlier value.
 */
package es.renretia.app.ui

import androidx.compose.runtime.MutableState
import es.renretia.app.data.Occurrence

internal fun SetConfirmAction(confirm: MutableState<Occurrence?>, row: Occurrence): () -> Unit {
    return { confirm.value = row }
}
