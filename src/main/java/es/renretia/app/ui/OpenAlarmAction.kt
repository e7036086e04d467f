/*
 * Builds a click handler that opens the occurrence's alarm by id, using the view model's
 * application context.
 */
package es.renretia.app.ui

import android.app.Application
import es.renretia.app.data.Occurrence

internal fun OpenAlarmAction(vm: RenretiaViewModel, row: Occurrence): () -> Unit {
    return { openAlarm(vm.getApplication<Application>(), row.id) }
}
