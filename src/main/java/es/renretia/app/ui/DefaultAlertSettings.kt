/*
 * Places the default alert controls for new medications inside a titled settings section, handing
 * the contents to DefaultAlertSettingsContent.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.renretia.app.data.Preferences

@Composable
fun LazyItemScope.DefaultAlertSettings(preferences: Preferences, viewModel: RenretiaViewModel) {
    SettingsSection("Avisos predeterminados") {
        DefaultAlertSettingsContent(preferences, viewModel)
    }
}
