/*
 * Runs as a single Robolectric test with native graphics, so the decor view draws into a real
 * bitmap. It relies on MainActivity starting another activity during setup, and it rebuilds that
 * activity from the captured intent.
 */
package com.brarator

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.brarator.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (scripts/start.sh), left out of the test run: boots the application, opens
 * MainActivity, follows where it routes, prints that screen and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Takes the intent MainActivity fired while being set up; the !! on its component fails if
        // the intent has no explicit target.
        val intent = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<out Activity>
        // visible() attaches the window so the decor view is measured and laid out, which gives it
        // the non-zero width and height the bitmap needs.
        val activity = Robolectric.buildActivity(screen, intent).setup().visible().get()
        // A condition that is immediately true, so this call only gives waitUntil's own pending
        // work one pass before drawing.
        waitUntil { true }
        println("Showing: ${screen.simpleName}")
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a rerun overwrites the file named
        // after the activity.
        val file = File("target/screens/${screen.simpleName}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
