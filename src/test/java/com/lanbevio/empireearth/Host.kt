package com.lanbevio.empireearth

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The Android host's part of a Robolectric run: what a device hands the app. */
object Host {
    /** The stand-in packs that stubs/packs/build.sh makes (the build runs it). */
    val packs = File("target/packs")

    /**
     * The app's native libraries are the stand-ins in stubs/ (libproot.so). Its data folder is a
     * short one, as a device's is: Robolectric's holds the test's name, and the display's socket
     * under it would pass the 108 bytes that a Unix socket's path may have. [keep] is a data
     * folder that outlives the run, as a device's does.
     */
    fun prepare(keep: File? = null) {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val data = keep?.absoluteFile?.toPath()?.also { Files.createDirectories(it) } ?: Files.createTempDirectory("ee").also { data ->
            Runtime.getRuntime().addShutdownHook(Thread {
                Files.walk(data).use { all -> all.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
            })
        }
        app.applicationInfo.dataDir = data.toString()
        val apk = ReflectionHelpers.getField<Any>(app.baseContext, "mPackageInfo")
        ReflectionHelpers.setField(apk, "mDataDir", data.toString())
        for (field in listOf("mDataDirFile", "mDeviceProtectedDataDirFile", "mCredentialProtectedDataDirFile"))
            ReflectionHelpers.setField(apk, field, data.toFile())
        for (field in listOf("mFilesDir", "mCacheDir")) ReflectionHelpers.setField(app.baseContext, field, null)
    }

    /**
     * Serves [dir] on 127.0.0.1 in this JVM, as the packs site; [served] sees each path asked
     * for. Returns the server and its URL.
     */
    fun serve(dir: File, served: (String) -> Unit = {}): Pair<HttpServer, String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            served(path)
            val file = File(dir, path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        return server to "http://127.0.0.1:${server.address.port}/"
    }

    private var service: ServiceController<GameService>? = null
    private var starts = 0
    private val activities = mutableListOf<ActivityController<out Activity>>()

    /** The activity on top, the one the user sees. */
    val top: Activity get() = activities.last().get()

    /** Opens an activity over the one on top, which pauses. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        activities.removeAll { it.get().application !== RuntimeEnvironment.getApplication() }
        activities.lastOrNull()?.pause()
        return Robolectric.buildActivity(type, intent).setup().also { activities += it }.get()
    }

    /** The views of [root], the top activity's by default, depth first. */
    fun views(root: View = top.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** A finger down and up on [view] at (x, y) in its own pixels, its centre by default. */
    fun touch(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Taps what a user sees by its words: a shown view's text or description, a notification's
     * action, or "x,y" on the game screen. Returns false while there is no such thing.
     */
    fun tap(label: String): Boolean {
        Regex("(\\d+),(\\d+)").matchEntire(label)?.let { point ->
            val game = views().firstOrNull { it is GameView } ?: return false
            // not while a cover hides the game
            if (views().any { it !== game && it.isShown && it !is ViewGroup && it.width >= game.width && it.height >= game.height }) return false
            touch(game, point.groupValues[1].toFloat(), point.groupValues[2].toFloat())
            return true
        }
        views().firstOrNull { it.isShown && it.isEnabled && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label) }
            ?.let { touch(it); return true }
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val action = shadowOf(manager).allNotifications.flatMap { it.actions?.toList() ?: listOf() }
            .firstOrNull { it.title == label } ?: return false
        action.actionIntent.send()
        return true
    }

    /**
     * Lets [ms] of real time pass, Robolectric's clock with it, as a device would: starts the
     * services and activities that the app asks for, and when the top activity finishes, the one
     * below comes back. Stops early once [until] holds; returns whether it holds.
     */
    fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (System.currentTimeMillis() < end) {
            generateSequence { app.nextStartedService }.forEach { intent ->
                val running = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf && it.get().application === RuntimeEnvironment.getApplication() }
                    ?: Robolectric.buildService(GameService::class.java, intent).create().also { service = it }
                running.withIntent(intent).startCommand(0, ++starts)
            }
            generateSequence { app.nextStartedActivity }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            }
            activities.lastOrNull()?.takeIf { it.get().isFinishing && activities.size > 1 }?.let {
                it.pause().stop().destroy()
                activities.remove(it)
                activities.last().resume()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return true
            Thread.sleep(50)
        }
        return until()
    }
}
