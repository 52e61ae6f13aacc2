package com.evmevio

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evmevio.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start, not a test: Robolectric is the app's host. Launches MainActivity as the launcher
 * does, lets the start overlay's timer run out and writes what the screen shows to
 * target/start.png. Run it with `mvn test -Dtest=StartApp`; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wait = activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis)
        ShadowLooper.idleMainLooper(wait + 1000L, java.util.concurrent.TimeUnit.MILLISECONDS)
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen: $file")
    }
}
