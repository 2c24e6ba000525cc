package com.lanbevio.empireearth

import android.app.Activity
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The Android host's part of a Robolectric run: what a device hands the app. */
object Host {
    /** The stand-in packs that stubs/packs/build.sh makes (the build runs it). */
    val packs = File("target/packs")

    /**
     * The app's native libraries are the stand-ins in stubs/ (libproot.so). Its data folder is a
     * short one, as a device's is: Robolectric's holds the test's name, and the display's socket
     * under it would pass the 108 bytes that a Unix socket's path may have.
     */
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val data = Files.createTempDirectory("ee")
        Runtime.getRuntime().addShutdownHook(Thread {
            Files.walk(data).use { all -> all.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        })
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

    /**
     * Lets [ms] of real time pass, Robolectric's clock with it, and creates the services and
     * activities that the app starts; stops early once [until] holds. Returns whether it holds.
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
                Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return true
            Thread.sleep(50)
        }
        return until()
    }
}
