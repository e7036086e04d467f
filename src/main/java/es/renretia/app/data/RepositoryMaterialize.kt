package es.renretia.app.data

import java.time.LocalDate

/**
 * Schedules whose medication is missing from meds are skipped, and their generatedThrough is not
 * advanced.
 */
suspend fun Repository.materializeSchedules(meds: Map<String, Medication>, end: Long, selected: LocalDate) {
    dao.schedules().forEach { sc ->
        val m = meds[sc.medicationId] ?: return@forEach
        if (sc.enabled && m.active && !m.archived) {
            ((maxOf(sc.generatedThrough + 1, sc.startDay))..end).forEach { d ->
                create(sc, m, LocalDate.ofEpochDay(d))
            }
            // The selected day lies past the generated range, so it is created on its own.
            if (selected.toEpochDay() > end) create(sc, m, selected)
        }
        // This runs even for disabled or inactive schedules, so days passed while off are never
        // generated later.
        if (sc.generatedThrough < end) dao.putSchedule(sc.copy(generatedThrough = end))
    }
}
