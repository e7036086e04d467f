package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import es.renretia.app.data.Occurrence

/**
 * Full-size dose card whose take and skip taps do nothing.
 */
class ClearDoseItem(
    private val items: List<Occurrence>,
    private val now: State<Long>
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // The index comes from the lazy list and must lie within items.
        val item = items[p2]
            DoseCard(
                item = item,
                now = now.value,
                compact = false,
                onTake = {},
                onSkip = {}
            )
    }
}
