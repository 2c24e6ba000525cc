package com.lanbevio.empireearth

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the Android host's part only, on a data folder that outlives the run
 * (target/device). Opens the launcher's activity, with the "packs" extra when -Dpacks=URL is
 * given; taps, in order, what -Dtaps names ("words;words;x,y", each once it shows, as
 * Host.tap reads them); lets -Dseconds pass; prints the screen's text and draws it into
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Host.prepare(File("target/device"))
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("packs")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("packs", it) }
        Host.launch(MainActivity::class.java, intent)
        for (label in System.getProperty("taps", "").split(';').filter { it.isNotBlank() }) {
            check(Host.run(900_000) { Host.tap(label) }) { "nothing to tap: $label" }
            println("tapped: $label")
            Host.run(1_000)
        }
        Host.run(1_000L * (System.getProperty("seconds")?.toLongOrNull() ?: 0))
        Host.views().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { println(it.text) }
        val screen = Host.top.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
