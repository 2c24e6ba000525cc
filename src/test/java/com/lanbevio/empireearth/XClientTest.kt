/*
 * Starts an Xvfb server on display :73 and drives it through XClient over its Unix socket,
 * checking the results with xdotool and xmessage; each test gets a fresh server and connection,
 * and the server's processes are ended afterwards.
 */
package com.lanbevio.empireearth

import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XClientTest {
    val d = 73
    val sock = File("/tmp/.X11-unix/X$d")
    val procs = mutableListOf<Process>()
    val x = XClient(sock.path)

    fun run(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true)
        .apply { environment()["DISPLAY"] = ":$d" }.start().also { procs += it }

    fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "no $what" }; Thread.sleep(50) }
    }

    /**
     * Keeps the first two words of xdotool's output, such as "x:10 y:20".
     */
    fun mouse() = run("xdotool", "getmouselocation").inputStream.reader().readText().split(" ").take(2).joinToString(" ")

    @Before fun start() {
        // Stops if the socket or lock file of :73 is already there, so the test never attaches to
        // another server.
        check(!sock.exists() && !File("/tmp/.X$d-lock").exists()) { "display :$d is in use here" }
        run("Xvfb", ":$d", "-screen", "0", "800x600x24", "-nolisten", "tcp")
        waitFor("Xvfb", sock::exists)
        x.connect()
    }

    @After fun stop() {
        x.close()
        // Ends processes newest first, so clients such as xmessage stop before Xvfb.
        procs.reversed().forEach { it.destroy(); it.waitFor() }
    }

    @Test fun input() {
        assertEquals(800 to 600, x.screenWidth to x.screenHeight)
        x.moveTo(10, 20); x.sync()
        assertEquals("x:10 y:20", mouse())
        x.moveBy(5, -3); x.sync()
        assertEquals("x:15 y:17", mouse())
        // Only checks that these events are sent and the sync returns without an error.
        x.key(38, true); x.key(38, false); x.button(1, true); x.button(1, false); x.sync()
    }

    @Test fun gameSize() {
        assertEquals(800 to 600, x.gameSize())
        run("xmessage", "-geometry", "300x200+0+0", "hi")
        // The window appears some time after xmessage starts, so gameSize is polled until it stops
        // giving the 800x600 screen size.
        waitFor("window") { x.gameSize() != 800 to 600 }
        assertEquals(300 to 200, x.gameSize())
    }

    @Test fun missingSocket() {
        val y = XClient("/tmp/.X11-unix/none")
        assertThrows(IOException::class.java) { y.connect() }
        assertFalse(y.connected)
    }
}
