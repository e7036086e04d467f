/*
 * Reads a backup's text from a URI by delegating to readBackup.
 */
package es.renretia.app.ui

import android.content.Context
import android.net.Uri

internal suspend fun readBackupText(context: Context, uri: Uri): String = readBackup(context, uri)
