package es.renretia.app.data

import java.time.LocalDate

/** Guarda un medicamento editado y rehace sus reglas desde hoy:
 *
 * - Recorta nombre y dosis antes de guardar el medicamento.
 * - Pausa cada regla antigua (enabled = false) y borra sus tomas futuras.
 * - Quita el snooze de las filas que aún lo tenían.
 * - Crea una regla nueva por cada minuto distinto de [times], en orden,
 *   que empieza hoy. [once] solo importa para la pauta ONCE. */
suspend fun Repository.saveMedication(
    medication: Medication,
    oldSchedules: List<Schedule>,
    oldRows: List<Occurrence>,
    times: List<Int>,
    repeat: Repeat,
    weekdays: Int,
    once: LocalDate,
) {
    // Conserva id, notas y estado activo; el medicamento deja de estar archivado.
    dao.putMedication(
        medication.copy(
            name = medication.name.trim(),
            dose = medication.dose.trim(),
            archived = false,
        ),
    )
    // Old rules are paused rather than deleted. deleteFuture gets now() as its cutoff, so only
    // rows from that instant on are removed.
    oldSchedules.forEach {
        dao.putSchedule(it.copy(enabled = false))
        dao.deleteFuture(it.id, now())
        alarms.cancelSchedule(it.id)
    }
    // Only rows that still hold a snooze are rewritten. The others are not saved again.
    oldRows.filter { it.snoozedUntil != null }.forEach {
        dao.putOccurrence(it.copy(snoozedUntil = null))
        alarms.cancelSnooze(it.id)
    }
    // Duplicate minutes collapse into one rule each, created in ascending order. For example,
    // [1200, 480, 480] gives rules at 480 and 1200.
    times.distinct().sorted().forEach { minute ->
        dao.putSchedule(
            Schedule(
                medicationId = medication.id,
                minuteOfDay = minute,
                repeat = repeat,
                weekdays = weekdays,
                onceDay = once.toEpochDay(),
                startDay = today().toEpochDay(),
                createdAt = now(),
            ),
        )
    }
}
