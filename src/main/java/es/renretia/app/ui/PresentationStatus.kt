/*
 * Writes an "n of total presentations" progress message into the status state.
 */
package es.renretia.app.ui

import androidx.compose.runtime.MutableState

fun setPresentationStatus(n: Int, total: Int, status: MutableState<String>) {
    status.value = "$n de $total presentaciones"
}
