package es.renretia.app.ui

import es.renretia.app.data.Medication
import es.renretia.app.data.Occurrence
import es.renretia.app.data.Preferences
import es.renretia.app.data.Schedule

/** Everything the UI observes. */
data class UiState(
    val medications: List<Medication> = emptyList(),
    val schedules: List<Schedule> = emptyList(),
    val occurrences: List<Occurrence> = emptyList(),
    val preferences: Preferences = Preferences(),
    val ready: Boolean = false,
)
