/*
 * Binds a day-selection callback to one fixed date as a no-argument action that calls select with
 * that date.
 */
package es.renretia.app.ui

import java.time.LocalDate

internal class SelectDayAction(
    private val select: (LocalDate) -> Unit,
    private val date: LocalDate
) : () -> Unit {
    override fun invoke() {
        select(date)
    }
}
