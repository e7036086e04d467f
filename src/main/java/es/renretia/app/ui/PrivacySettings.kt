/*
 * Places the lock-screen privacy controls inside a titled settings section, passing preferences
 * and the view model to PrivacySettingsContent.
 */
package es.renretia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.renretia.app.data.Preferences

@Composable
fun LazyItemScope.PrivacySettings(preferences: Preferences, viewModel: RenretiaViewModel) {
    SettingsSection("Privacidad en pantalla bloqueada") {
        PrivacySettingsContent(preferences, viewModel)
    }
}
