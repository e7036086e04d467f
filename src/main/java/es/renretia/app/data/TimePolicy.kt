package es.renretia.app.data

import java.time.LocalDate
import java.time.ZoneId

/**
 * La política temporal, en un solo sitio.
 */
object TimePolicy {
    /**
     * Si a la regla le toca una toma el día [date]: debe estar activa y haber
     * empezado. DAILY cada día, WEEKLY si el bit del día de la semana está
     * puesto (bit 0 = lunes), ONCE solo en onceDay.
     */
    fun applies(s: Schedule, date: LocalDate): Boolean {
        if (!s.enabled) return false
        // startDay limits every repeat kind, so a ONCE rule whose onceDay falls before startDay
        // never applies.
        if (date.toEpochDay() < s.startDay) return false
        return when (s.repeat) {
            Repeat.DAILY -> true
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday). Wednesday therefore tests bit 2,
            // mask 4, and Sunday tests bit 6.
            Repeat.WEEKLY -> (s.weekdays and (1 shl (date.dayOfWeek.value - 1))) != 0
            // ONCE ignores weekdays entirely.
            Repeat.ONCE -> date.toEpochDay() == s.onceDay
        }
    }

    /** Instante (epoch ms) de un 'day' (long) + minutos del día en una zona. */
    fun instant(day: Long, minute: Int, zone: ZoneId): Long =
        LocalDate.ofEpochDay(day).atTime(minute / 60, minute % 60)
            .atZone(zone).toInstant().toEpochMilli()

    /** Clave estable por (regla, día) para `byKey`. */
    fun key(scheduleId: String, day: Long): String = "${scheduleId}_$day"

    /**
     * Días a evaluar para una regla: la única fecha que le toca (si es ONCE) o
     * hoy y los 14 días siguientes.
     */
    fun candidateDays(s: Schedule, today: LocalDate): List<LocalDate> =
        if (s.repeat == Repeat.ONCE) listOf(LocalDate.ofEpochDay(s.onceDay))
        else (0L..14L).map { today.plusDays(it) }

    /**
     * Porcentaje entero (0..100) de lo tomado sobre el total. Vacío → 0.
     */
    fun weeklyPercent(rows: List<Occurrence>): Int =
        if (rows.isEmpty()) 0 else 100 * rows.count { it.status == DoseStatus.TAKEN } / rows.size
}
