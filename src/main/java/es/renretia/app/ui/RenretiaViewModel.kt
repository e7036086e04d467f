/*
 * Holds the UI state and turns user actions into repository calls launched in the view-model
 * scope. Four repository flows are combined into one UiState; a separate clock flow ticks for
 * time-sensitive text. Every action goes through attempt, which catches exceptions and sends a
 * fallback text to a buffered channel that the UI shows as snackbars; success texts use the same
 * channel. Export and restore are plain suspend functions, so their callers handle failures
 * themselves.
 */
package es.renretia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import es.renretia.app.RenretiaApplication
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Medication
import es.renretia.app.data.Preferences
import es.renretia.app.data.Repeat
import java.time.LocalDate
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** What every screen calls; all data work goes through the application's Repository. */
class RenretiaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as RenretiaApplication).repository
    /**
     * Buffered so that a burst of texts can queue while the snackbar collector is still showing an
     * earlier one; receiveAsFlow hands each text to a single collector.
     */
    private val channel = Channel<String>(Channel.BUFFERED)

    /** One-off texts for the snackbar. */
    val messages: Flow<String> = channel.receiveAsFlow()

    /**
     * combine emits only after all four flows have emitted once, so the initial UiState() is
     * exposed until then; Eagerly starts collecting when the ViewModel is built.
     */
    val state: StateFlow<UiState> = combine(
        repository.medications, repository.schedules, repository.occurrences, repository.preferences,
    ) { medications, schedules, occurrences, preferences ->
        UiState(medications, schedules, occurrences, preferences, ready = true)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    /** Wall clock, ticking every 15 s so due times and minutes late stay current. */
    val now: StateFlow<Long> = flow {
        // Emits at once and then every 15 s; WhileSubscribed(5_000) stops the loop five seconds
        // after the last collector leaves.
        while (true) { emit(System.currentTimeMillis()); delay(15_000) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), System.currentTimeMillis())

    /**
     * A non-blank exception message is shown as is, except the default "Failed requirement." text
     * of require, which is replaced by the failure argument; e.g. a failed require in save shows
     * "Revisa el nombre y los horarios".
     */
    private fun attempt(failure: String, block: suspend () -> Unit) = viewModelScope.launch {
        try { block() } catch (e: Exception) { channel.send(e.message?.takeIf { it.isNotBlank() && it != "Failed requirement." } ?: failure) }
    }

    fun refresh(date: LocalDate) = attempt("No se pudieron actualizar las tomas") { repository.refresh(date) }

    fun complete(id: String, status: DoseStatus) = attempt("No se pudo registrar la toma") {
        // A false result means the repository refused the dose; this is reported apart from
        // exceptions.
        if (!repository.complete(id, status)) channel.send("Esta toma no se puede registrar ahora")
        else channel.send(if (status == DoseStatus.TAKEN) "Toma registrada" else "Toma omitida")
    }

    fun snooze(id: String, minutes: Int, close: () -> Unit) = attempt("No se pudo posponer") {
        // close runs only after a successful snooze, so a caller's dialog stays open when the
        // repository refuses.
        if (repository.snooze(id, minutes)) { channel.send("Te avisaremos en $minutes minutos"); close() }
        else channel.send("Esta toma no se puede posponer")
    }

    fun preferences(p: Preferences) = attempt("No se pudieron guardar los ajustes") { repository.updatePreferences(p) }

    /**
     * done runs only when save returns without throwing, so on failure the editor stays open and
     * shows the message.
     */
    fun save(medication: Medication, times: List<Int>, repeat: Repeat, weekdays: Int, once: LocalDate, done: () -> Unit) =
        attempt("Revisa el nombre y los horarios") { repository.save(medication, times, repeat, weekdays, once); done() }

    fun toggle(m: Medication) = attempt("No se pudo cambiar el estado") { repository.toggle(m) }

    fun delete(m: Medication, done: () -> Unit) = attempt("No se pudo eliminar") { repository.delete(m); done() }

    suspend fun exportData(): String = repository.exportData()

    suspend fun restoreData(text: String) = repository.restoreData(text)
}
