/*
 * Decodes backup text into BackupData by delegating to BackupCodec.decode.
 */
package es.renretia.app.ui

import es.renretia.app.data.BackupCodec
import es.renretia.app.data.BackupData

internal suspend fun parseBackup(text: String): BackupData = BackupCodec.decode(text)
