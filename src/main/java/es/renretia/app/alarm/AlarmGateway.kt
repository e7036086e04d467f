/*
 * Declares how an occurrence's regular and snooze alarms are scheduled and cancelled by id.
 */
package es.renretia.app.alarm

import es.renretia.app.data.Occurrence

interface AlarmGateway {
    fun schedule(o: Occurrence, at: Long, snooze: Boolean)
    fun cancelSchedule(id: String)
    fun cancelSnooze(id: String)
}
