/*
 * Archives and deactivates a medication rather than removing it, then disables each of its
 * schedules and cancels their alarms, its snoozes and its notifications.
 */
package es.renretia.app.data

suspend fun Repository.deleteMedicationData(m: Medication) {
    dao.putMedication(m.copy(active = false, archived = true))
    dao.schedules().filter { it.medicationId == m.id }.forEach { s ->
        dao.putSchedule(s.copy(enabled = false))
        dao.deleteFuture(s.id, now())
        alarms.cancelSchedule(s.id)
    }
    // Only PENDING occurrences are changed; occurrences in any other status keep their data.
    dao.occurrences().filter { it.medicationId == m.id && it.status == DoseStatus.PENDING }.forEach { o ->
        dao.putOccurrence(o.copy(snoozedUntil = null))
        alarms.cancelSnooze(o.id)
        notifier.cancel(o.id)
    }
}
