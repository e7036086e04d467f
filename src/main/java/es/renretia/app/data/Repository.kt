/*
 * Keeps medications, schedules and dose occurrences in the Room database in step with the alarms
 * and notifications shown to the user. Each public operation takes one shared mutex, changes rows,
 * then usually calls materialize to generate missing occurrences and reschedule to cancel and
 * re-arm alarms. Each schedule's generatedThrough records how far it has been expanded into
 * occurrences, and its createdAt stops doses from being made before that instant. An occurrence's
 * generation counter lets fire reject alarms that were armed before a snooze.
 */
package es.renretia.app.data

import androidx.room.withTransaction
import es.renretia.app.alarm.AlarmGateway
import es.renretia.app.alarm.NotificationGateway
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(
  private val db: RenretiaDatabase,
  internal val alarms: AlarmGateway,
  internal val notifier: NotificationGateway,
  private val clock: Clock = Clock.systemDefaultZone(),
) {
  internal val dao = db.dao()
  /**
   * Public mutating calls run under this lock, and materialize, reschedule and create assume it is
   * already held. Mutex is not reentrant, so a locked method must not call another public method
   * of this class.
   */
  private val mutex = Mutex()
  val medications: Flow<List<Medication>> = dao.watchMedications()
  val schedules: Flow<List<Schedule>> = dao.watchSchedules()
  val occurrences: Flow<List<Occurrence>> = dao.watchOccurrences()
  /**
   * Until the preferences row exists, collectors receive default Preferences instead of null.
   */
  val preferences: Flow<Preferences> = dao.watchPreferences().map { it ?: Preferences() }

  internal fun now(): Long = clock.millis()
  private fun zone(): ZoneId = ZoneId.systemDefault()
  private fun safeId(): String = UUID.randomUUID().toString()
  /**
   * The day comes from the injected clock's millis, read in the device's current zone.
   */
  internal fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate()

  /**
   * Creates the single preferences row first, so later reads of preferences only find it missing
   * if it is deleted.
   */
  suspend fun refresh(selectedDate: LocalDate = today(), recover: Boolean = false, clockChanged: Boolean = false) = mutex.withLock {
    if (dao.preferences() == null) dao.putPreferences(Preferences())
    if (clockChanged) {
      // Pull schedules back so nothing is lost when the clock moved backwards.
      dao.schedules().forEach {
        // Clamping to the current time means that if startDay sat in a future the clock has left,
        // it becomes today, and generatedThrough drops to yesterday so materialize rebuilds from
        // today.
        dao.putSchedule(
          it.copy(
            startDay = min(it.startDay, today().toEpochDay()),
            createdAt = min(it.createdAt, now()),
            generatedThrough = min(it.generatedThrough, today().toEpochDay() - 1),
          ),
        )
      }
    }
    materialize(selectedDate)
    if (recover) {
      // Pending doses from today on get their instant recomputed from day and minute in the
      // current zone.
      dao.occurrences().filter { it.status == DoseStatus.PENDING && it.day >= today().toEpochDay() }.forEach {
        dao.putOccurrence(it.copy(scheduledAt = TimePolicy.instant(it.day, it.minuteOfDay, zone())))
      }
    }
    reschedule()
  }

  suspend fun save(medication: Medication, times: List<Int>, repeat: Repeat, weekdays: Int, once: LocalDate) = mutex.withLock {
    // Rules: name of 1 to 100 characters, 1 to 24 times, each a minute of the day from 0 to 1439,
    // a weekly mask with at least one of seven bits set, and for a single dose every time after
    // now.
    require(medication.name.isNotBlank() && medication.name.length <= 100)
    require(times.isNotEmpty() && times.size <= 24 && times.all { it in 0..1439 })
    if (repeat == Repeat.WEEKLY) require(weekdays in 1..127)
    if (repeat == Repeat.ONCE) require(times.all { TimePolicy.instant(once.toEpochDay(), it, zone()) > now() }) { "La toma única debe estar en el futuro." }
    // The old rows are read before the transaction, so their alarms and notifications can be
    // cancelled once it has committed.
    val oldSchedules = dao.schedules().filter { it.medicationId == medication.id && it.enabled }
    val oldPending = dao.occurrences().filter { it.medicationId == medication.id && it.status == DoseStatus.PENDING }
    db.withTransaction {
      dao.putMedication(medication)
      // Old schedules are disabled rather than removed, after their doses from now on are deleted.
      oldSchedules.forEach { dao.deleteFuture(it.id, now()); dao.putSchedule(it.copy(createdAt = now(), generatedThrough = today().toEpochDay() - 1, enabled = false)) }
      // One schedule per time of day. Since createdAt is now, saving at 10:00 with a time of 480
      // (08:00) creates no dose today, because create drops instants before createdAt.
      val schedules = times.map { time ->
        Schedule(safeId(), medication.id, time, repeat, weekdays, if (repeat == Repeat.ONCE) once.toEpochDay() else today().toEpochDay(),
          if (repeat == Repeat.ONCE) once.toEpochDay() else today().toEpochDay(), now(), today().toEpochDay() - 1, true)
      }
      schedules.forEach { dao.putSchedule(it) }
      // Doses are created for today plus the next 29 days; a paused medication gets none.
      if (medication.active) dao.insertOccurrences(schedules.flatMap { builtSchedule ->
        List(30) { offset -> today().plusDays(offset.toLong()) }
          .mapNotNull { date -> create(builtSchedule, medication, date) }
      })
    }
    // Alarm and notification calls come after the commit, so a failed transaction leaves the old
    // alarms in place.
    oldSchedules.forEach { alarms.cancelSchedule(it.id) }
    oldPending.forEach { alarms.cancelSnooze(it.id); notifier.cancel(it.id) }
    materialize(today())
    reschedule()
  }

  /**
   * m holds the state before the flip. Pausing deletes future doses. Resuming resets
   * generatedThrough to yesterday and createdAt to now, so only doses after the resume are
   * generated.
   */
  suspend fun toggle(m: Medication) = mutex.withLock {
    dao.putMedication(m.copy(active = !m.active))
    dao.schedules().filter { it.medicationId == m.id && it.enabled }.forEach { s ->
      alarms.cancelSchedule(s.id)
      if (m.active) dao.deleteFuture(s.id, now()) else dao.putSchedule(s.copy(generatedThrough = today().toEpochDay() - 1, createdAt = now()))
    }
    dao.occurrences().filter { it.medicationId == m.id && it.status == DoseStatus.PENDING }.forEach { o ->
      alarms.cancelSnooze(o.id); notifier.cancel(o.id); if (o.snoozedUntil != null) dao.putOccurrence(o.copy(snoozedUntil = null))
    }
    materialize(today()); reschedule()
  }

  /**
   * The medication is archived and its past occurrences stay. Reschedule skips archived
   * medications, so none of their alarms are re-armed.
   */
  suspend fun delete(m: Medication) = mutex.withLock {
    db.withTransaction {
      dao.schedules().filter { it.medicationId == m.id }.forEach { alarms.cancelSchedule(it.id); dao.deleteFuture(it.id, now()) }
      dao.occurrences().filter { it.medicationId == m.id && it.status == DoseStatus.PENDING }.forEach { alarms.cancelSnooze(it.id); notifier.cancel(it.id) }
      dao.putMedication(m.copy(archived = true, active = false))
    }
    reschedule()
  }

  /**
   * Returns false when the dose is missing, already resolved or on a later day; a dose later today
   * can still be resolved.
   */
  suspend fun complete(id: String, status: DoseStatus) = mutex.withLock {
    require(status != DoseStatus.PENDING)
    val occurrence = dao.occurrence(id) ?: return@withLock false
    if (occurrence.status != DoseStatus.PENDING || occurrence.day > today().toEpochDay()) return@withLock false
    dao.putOccurrence(occurrence.copy(status = status, confirmedAt = now(), snoozedUntil = null))
    alarms.cancelSnooze(id); notifier.cancel(id); reschedule()
    true
  }

  /**
   * Snooze works only on a pending dose whose time has passed. Bumping generation makes fire
   * ignore any alarm already armed. For example, 10 minutes gives snoozedUntil = now + 600,000 ms.
   */
  suspend fun snooze(id: String, minutes: Int): Boolean = mutex.withLock {
    require(minutes in listOf(5, 10, 15))
    val occurrence = dao.occurrence(id) ?: return@withLock false
    val schedule = dao.schedules().firstOrNull { candidate -> candidate.id == occurrence.scheduleId && candidate.enabled } ?: return@withLock false
    val medication = dao.medications().firstOrNull {
      candidate -> candidate.id == schedule.medicationId && candidate.active && !candidate.archived
    } ?: return@withLock false
    if (occurrence.status != DoseStatus.PENDING || occurrence.scheduledAt > now()) return@withLock false
    dao.putOccurrence(occurrence.copy(snoozedUntil = now() + minutes * 60_000L, notified = false, generation = occurrence.generation + 1))
    notifier.cancel(id); alarms.cancelSnooze(id); reschedule()
    medication.active
  }

  /**
   * Entry point for a firing alarm. The target is snoozedUntil for snooze alarms and scheduledAt
   * otherwise.
   */
  suspend fun fire(id: String, generation: Int, snoozed: Boolean) = mutex.withLock {
    val occurrence = dao.occurrence(id)
    val schedule = occurrence?.let { candidate -> dao.schedules().firstOrNull { it.id == candidate.scheduleId && it.enabled } }
    val medication = schedule?.let { s -> dao.medications().firstOrNull { it.id == s.medicationId && it.active && !it.archived } }
    val target = occurrence?.let { if (snoozed) it.snoozedUntil else it.scheduledAt }
    // Only the alarm matching the current generation may notify, with two seconds of tolerance.
    val due = occurrence != null && schedule != null && medication != null && target != null && target <= now() + 2_000 &&
      occurrence.status == DoseStatus.PENDING &&
      !occurrence.notified && occurrence.generation == generation && (snoozed || occurrence.snoozedUntil == null)
    if (due) dao.putOccurrence(occurrence!!.copy(snoozedUntil = null, notified = true))
    materialize(today()); reschedule()
    // The notification is shown only after the row is marked notified and the alarms are re-armed,
    // so reschedule already skips this dose.
    if (due) { notifier.privacy(dao.preferences()?.lockPrivacy ?: false); notifier.show(occurrence!!) }
  }

  suspend fun updatePreferences(p: Preferences) = mutex.withLock {
    val previous = dao.preferences()
    // With no stored row, previous?.lockPrivacy is null, so the value counts as changed.
    val privacyChanged = previous?.lockPrivacy != p.lockPrivacy
    // A single row is forced to id 1. Text scale is clamped, so 2.0 becomes 1.4, and the user name
    // is cut to 60 characters.
    dao.putPreferences(p.copy(id = 1, textScale = p.textScale.coerceIn(1f, 1.4f), userName = p.userName.take(60)))
    notifier.privacy(p.lockPrivacy)
    if (privacyChanged) {
      // Only notifications already on screen for pending doses are redrawn with the new privacy
      // setting.
      dao.occurrences().filter { it.notified && it.status == DoseStatus.PENDING }.forEach(notifier::refreshPrivacy)
    }
  }

  suspend fun exportData(): String = mutex.withLock {
    // Materializing first makes the backup include today's doses. The limit is measured in UTF-8
    // bytes.
    materialize(today())
    BackupCodec.encode(dao.medications(), dao.schedules(), dao.occurrences(), dao.preferences() ?: Preferences()).also {
      require(it.toByteArray(Charsets.UTF_8).size <= BackupCodec.MAX_BYTES) { "La copia supera el límite de 50 MB." }
    }
  }

  suspend fun restoreData(json: String) = mutex.withLock {
    // Decoding comes first, so a failure leaves the data and alarms as they were. Alarms are
    // cancelled before the clear, while the old ids are still known.
    val backup = BackupCodec.decode(json)
    dao.schedules().forEach { alarms.cancelSchedule(it.id) }
    dao.occurrences().forEach { alarms.cancelSnooze(it.id); notifier.cancel(it.id) }
    db.withTransaction {
      db.clearAllTables()
      backup.medications.forEach { dao.putMedication(it) }
      backup.schedules.forEach { dao.putSchedule(it) }
      dao.insertOccurrences(backup.occurrences)
      dao.putPreferences(backup.preferences.copy(id = 1))
    }
    materialize(today()); reschedule()
  }

  /**
   * Example: with generatedThrough 100, today 102 and selected 105, days 101 to 105 are visited
   * but generatedThrough becomes 102, so 103 to 105 are visited again on later calls. Schedules of
   * paused or archived medications keep their generatedThrough.
   */
  private suspend fun materialize(selected: LocalDate) {
    val medications = dao.medications().associateBy { it.id }
    val today = today().toEpochDay()
    db.withTransaction {
      // Generate the missing occurrences of every live schedule up to today or the selected day.
      val through = maxOf(today, selected.toEpochDay())
      dao.schedules().filter { it.enabled }.forEach { s ->
        val medication = medications[s.medicationId]
        if (medication == null || !medication.active || medication.archived) return@forEach
        for (day in maxOf(s.generatedThrough + 1, s.startDay)..through) {
          create(s, medication, LocalDate.ofEpochDay(day))
        }
        dao.putSchedule(s.copy(generatedThrough = maxOf(s.generatedThrough, today)))
      }
    }
  }

  /**
   * The id is derived from schedule id and day, and the row is read back by that id, so the caller
   * gets what the table holds rather than the object built here.
   */
  internal suspend fun create(s: Schedule, m: Medication, date: LocalDate): Occurrence? {
    if (!TimePolicy.applies(s, date)) return null
    val day = date.toEpochDay()
    val at = TimePolicy.instant(day, s.minuteOfDay, zone())
    if (at < s.createdAt) return null
    val occurrence = Occurrence(TimePolicy.key(s.id, day), s.id, m.id, m.name, m.dose, m.notes, m.sound, m.vibrate, day, s.minuteOfDay, at)
    dao.insertOccurrence(occurrence)
    return dao.occurrence(occurrence.id)
  }

  /**
   * Every schedule alarm is cancelled, then at most one is re-armed per live schedule, followed by
   * all snooze alarms.
   */
  private suspend fun reschedule() {
    val medicationsById = dao.medications().associateBy { it.id }
    val schedules = dao.schedules()
    schedules.forEach { s ->
      alarms.cancelSchedule(s.id)
      val medication = medicationsById[s.medicationId]
      if (medication == null || !s.enabled || !medication.active || medication.archived) return@forEach
      // First candidate no older than two hours whose dose still waits for an alarm.
      val first = TimePolicy.candidateDays(s, today()).firstNotNullOfOrNull { date ->
        val at = TimePolicy.instant(date.toEpochDay(), s.minuteOfDay, zone())
        // Two hours is 7,200,000 ms. A dose 90 minutes late is still chosen and, through max,
        // fires one second from now. If a day's row is already notified or snoozed, the search
        // moves on to the next candidate day.
        if (at < now() - 2 * 3_600_000L || at < s.createdAt) null
        else create(s, medication, date)?.takeIf { it.status == DoseStatus.PENDING && !it.notified && it.snoozedUntil == null }
      }
      if (first != null) {
        alarms.schedule(first, max(first.scheduledAt, now() + 1_000), false)
      }
    }
    val activeSchedules = schedules
      .filter { schedule ->
        val medication = medicationsById[schedule.medicationId]
        schedule.enabled && medication != null && medication.active && !medication.archived
      }
      .map { it.id }
      .toSet()
    // Snooze alarms are armed only for pending doses whose schedule and medication are still live,
    // and they are flagged as snoozed so fire compares against snoozedUntil.
    dao.occurrences().filter {
      it.snoozedUntil != null && it.status == DoseStatus.PENDING && it.scheduleId in activeSchedules
    }.forEach { alarms.schedule(it, max(it.snoozedUntil!!, now() + 1_000), true) }
  }
}
