package com.lanbevio.empireearth

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment

/** The Android host's part of a Robolectric run: what a device hands the app. */
object Host {
    /** The stand-in packs that stubs/packs/build.sh makes (the build runs it). */
    val packs = File("target/packs")

    /** The app's native libraries are the stand-ins in stubs/ (libproot.so). */
    fun prepare() {
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs").absolutePath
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
}
