/*
 * Holds the four decoded collections that decode returns together.
 */
package es.renretia.app.data

data class BackupData(val medications: List<Medication>, val schedules: List<Schedule>, val occurrences: List<Occurrence>, val preferences: Preferences)
