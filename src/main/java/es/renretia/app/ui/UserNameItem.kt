/*
 * Edits the user's name in a settings section. Typed text stays in userName, and it is saved only
 * when the button is pressed, as a trimmed copy into preferences.
 */
package es.renretia.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import es.renretia.app.data.Preferences

internal class UserNameItem(
    private val userName: MutableState<String>,
    private val preferences: Preferences,
    private val viewModel: RenretiaViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection("Tu nombre") {
            OutlinedTextField(
                value = userName.value,
                onValueChange = {
                    userName.value = it.take(60)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre") },
                singleLine = true,
            )
            // The untrimmed text is compared, so "Ana " against a saved "Ana" enables the button,
            // and pressing it saves "Ana".
            val changed = userName.value != preferences.userName
            MainButton(
                "Guardar nombre",
                enabled = changed,
            ) {
                viewModel.preferences(
                    preferences.copy(userName = userName.value.trim()),
                )
            }
        }
    }
}
