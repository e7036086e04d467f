/*
 * Wraps ML Kit's InputImage.fromFilePath, so callers get an image read from the given URI through
 * the context.
 */
package es.renretia.app.ui

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage

internal suspend fun loadInputImage(context: Context, uri: Uri): InputImage =
    InputImage.fromFilePath(context, uri)
