/*
 * Declares posting and cancelling notifications, with privacy and refreshPrivacy doing nothing by
 * default.
 */
package es.renretia.app.alarm

import es.renretia.app.data.Occurrence

interface NotificationGateway {
    fun privacy(enabled: Boolean) = Unit
    fun show(o: Occurrence)
    fun refreshPrivacy(o: Occurrence) = Unit
    fun cancel(id: String)
}
