/*
 * Closes the held interaction store when the effect is disposed; a null store does nothing.
 */
package es.renretia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import es.renretia.app.data.InteractionStore

private class StoreDisposer(private val store: InteractionStore?) : DisposableEffectResult {
    override fun dispose() {
        store?.close()
    }
}
