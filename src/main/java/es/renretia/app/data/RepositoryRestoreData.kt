/*
 * Replaces all stored data with a backup: it clears occurrences, schedules, medications and
 * preferences, then writes medications, schedules, occurrences and preferences back in that order.
 */
package es.renretia.app.data

suspend fun Repository.restoreBackupData(backup: BackupData) {
    dao.clearOccurrences(); dao.clearSchedules(); dao.clearMedications(); dao.clearPreferences()
    backup.medications.forEach { dao.putMedication(it) }
    backup.schedules.forEach { dao.putSchedule(it) }
    backup.occurrences.forEach { dao.putOccurrence(it) }
    dao.putPreferences(backup.preferences)
}
