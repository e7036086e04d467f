package es.renretia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import es.renretia.app.data.Repository
import java.io.File

/** The application as Robolectric started it, with its own Repository. */
fun app(): RenretiaApplication = ApplicationProvider.getApplicationContext()

fun repository(): Repository = app().repository

/** Draws the window into a PNG (needs @GraphicsMode(NATIVE)); captureToImage hangs here. */
fun Activity.screenshot(path: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Robolectric makes a new Application for each test, but the ViewModel factory keeps the first one
 * in a static: forget it so each test's ViewModel uses that test's Repository.
 */
fun forgetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
