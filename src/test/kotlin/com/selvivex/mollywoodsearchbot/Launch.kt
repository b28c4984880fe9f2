package com.selvivex.mollywoodsearchbot

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.PosterServer

/**
 * The start: Robolectric plays the Android host and starts MainActivity with the stand-ins. Steps in
 * -Dsteps, split by ';', are typed into the last field shown, or clicked by label when they begin
 * with '@'; !restart starts the app again in a new process, !keyboard opens a 300 px keyboard on
 * home. It prints the texts shown and leaves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Launch {
    @Test
    fun start() {
        val posters = PosterServer(File("stubs/posters")).start()
        TmdbConfig.API_BASE = "${posters.base}/tmdb"; TmdbConfig.IMAGE_BASE = "${posters.base}/tmdb/img"; OmdbConfig.API_BASE = "${posters.base}/omdb"
        var a = Driver.start()
        Driver.idleUntil(1500)
        for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
            when {
                step == "!restart" -> a = Driver.start()
                step == "!keyboard" -> Driver.layHome(a, a.homeView.height - 300)
                step.startsWith("@") -> Driver.click(a, step.substring(1))
                else -> Driver.type(a, step)
            }
            Driver.idleUntil(1500)
        }
        println("Shown: " + Driver.texts(a).joinToString(" | ") + "\nLast toast: " + ShadowToast.getTextOfLatestToast())
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/screen.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        posters.stop()
    }
}
