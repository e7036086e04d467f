package es.renretia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import es.renretia.app.data.Repository
import java.io.File
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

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

/** Waits until a node with [text] is on screen. */
fun ComposeTestRule.show(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The screen's scrolling list. */
fun ComposeTestRule.list() = onAllNodes(hasScrollToNodeAction()).onFirst()

/** Moves the default zone so local time is about [hour] o'clock, far from midnight; returns the zone it replaced. */
fun localTimeAround(hour: Int): TimeZone = TimeZone.getDefault().also {
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour - LocalTime.now(ZoneOffset.UTC).hour)))
}
