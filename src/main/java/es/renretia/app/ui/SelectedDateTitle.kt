/*
 * Shows the selected date, formatted by formatDate, as one large title line inside a lazy list
 * item.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
internal fun LazyItemScope.SelectedDateTitle(selected: LocalDate) {
    Text(
        formatDate(selected),
        style = MaterialTheme.typography.titleLarge,
    )
}
