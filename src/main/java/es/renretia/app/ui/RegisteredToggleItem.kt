/*
 * Renders a secondary button that shows or hides the registered doses by flipping the shared
 * showRegistered state.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import es.renretia.app.data.Occurrence

internal class RegisteredToggleItem(
    private val registered: List<Occurrence>,
    private val showRegistered: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // When hidden, the label carries the count, so three registered occurrences read "Ver
        // tomas registradas (3)"; clicking inverts the flag, which recomposes everything reading
        // it.
        SecondaryButton(
            if (showRegistered.value) "Ocultar tomas registradas"
            else "Ver tomas registradas (${registered.size})",
            icon = Icons.Outlined.History,
            onClick = { showRegistered.value = !showRegistered.value }
        )
    }
}
