package com.brireria.trannergymonitor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (run by the README's start command, not by
 * the test suite): with the Wi-Fi on the stand-in inverter's network, resolves the manifest's
 * launcher activity and starts it as a phone's launcher would, starts each activity the app opens,
 * lets the app run on its own for -Dseconds (12), and prints every screen's title and texts,
 * saving a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandInInverter.connectWifi()
        // This is real time in seconds, so -Dseconds=30 runs for 30 s.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "12").toLong() * 1000
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screens = mutableListOf<Activity>()
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                // The screen on top is captured just before the next one covers it.
                screens.lastOrNull()?.let { show(it, screens.size) }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // setup() runs create, start, resume and visible, so the screen is laid out and
                // can be drawn.
                screens += Robolectric.buildActivity(type, intent).setup().get()
            }
            // The condition never holds, so this only runs the looper for 200 ms of real time.
            runUntil(200) { false }
            // This is null when nothing was started in that slice, and the loop then keeps
            // waiting.
            intent = shadowOf(app).nextStartedActivity
        }
        // This throws NoSuchElementException when no launcher activity was found, because screens
        // is then empty.
        show(screens.last(), screens.size)
    }

    private fun show(screen: Activity, number: Int) {
        val view = screen.window.decorView
        println("== Screen $number: ${screen.javaClass.simpleName}, title \"${screen.title}\"")
        view.texts().forEach { println("   $it") }
        // A view that was never laid out has zero width or height, and createBitmap would then
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$number-${screen.javaClass.simpleName}.png")
        // The directory is created on the first save, under the working directory.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (saved ${file.path})")
    }
}
