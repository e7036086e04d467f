/*
 * Renders the occurrence at a given list index as a full-size DoseCard with no-op take and skip
 * handlers, reading the current time from shared state on each composition.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import es.renretia.app.data.Occurrence

class ClearDoseItem(
    private val items: List<Occurrence>,
    private val now: State<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
            DoseCard(
                item = item,
                now = now.value,
                compact = false,
                onTake = {},
                onSkip = {}
            )
    }
}
