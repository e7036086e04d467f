/*
 * The three states a dose can have: pending, taken or skipped.
 */
package es.renretia.app.data

enum class DoseStatus {
    PENDING,
    TAKEN,
    SKIPPED
}
