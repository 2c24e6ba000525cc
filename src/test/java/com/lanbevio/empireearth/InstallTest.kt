/*
 * Robolectric tests run the start screen the way a user does through Screen: tick the box, tap
 * Download, then pump the main looper in real time while the download runs against a local server
 * of Host.packs, and read the final status. They cover a full install, a release build ignoring
 * the intent's source, cancel and resume keeping finished parts, a corrupt part, and the about
 * dialog.
 */
package com.lanbevio.empireearth

import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    @Before fun prepare() = Host.prepare()

    @Test fun install() {
        val (server, url) = Host.serve(Host.packs)
        val s = Screen(url)
        s.download()
        assertEquals("Installed. Tap Play.", s.finish())
        assertEquals("Play", s.button.text)
        assertEquals(1000, s.bar.progress)
        // The intent's "packs" URL is expected to be stored in preferences.
        assertEquals(url, MainActivity.prefs(s.activity).getString("packs", null))
        assertTrue(Dirs(s.activity).ready)
        val files = s.activity.filesDir
        assertTrue(File(files, "rootfs/usr/bin/Xvfb").isFile)
        // Symbolic links in the archives must survive extraction.
        assertTrue(File(files, "rootfs").walk().any { it.name.startsWith("ld-linux") && Files.isSymbolicLink(it.toPath()) })
        assertTrue(File(files, "ee/prefix/user.reg").isFile)
        assertTrue(File(files, "ee/prefix/drive_c/Empire Earth/Empire Earth.exe").isFile)
        server.stop(0)
    }

    /** A release build keeps its own download source: the exported start screen takes none from an intent. */
    @Test fun releaseTakesNoSource() {
        val info = RuntimeEnvironment.getApplication().applicationInfo
        // Clearing FLAG_DEBUGGABLE before Screen builds the activity makes it a release build, so
        // the "packs" extra that Screen always adds must be ignored.
        info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertNull(MainActivity.prefs(Screen().activity).getString("packs", null))
    }

    @Test fun cancelAndResume() {
        val log = CopyOnWriteArrayList<String>()
        val asked = CountDownLatch(1)
        val cancelled = CountDownLatch(1)
        // The second part is held back until Cancel is tapped: the first is whole by then.
        val (server, url) = Host.serve(Host.packs) {
            log += it
            // This runs on the server's thread: it tells the test that part 01 was asked for, then
            // holds that response for up to 30 seconds until the test has tapped Cancel.
            if (it == "runtime.tar.zst.01") { asked.countDown(); cancelled.await(30, SECONDS) }
        }
        val s = Screen(url)
        s.download()
        s.until { asked.count == 0L }
        s.button.performClick()
        cancelled.countDown()
        assertEquals("Paused. Downloaded parts are kept.", s.finish())
        assertTrue(log.toString(), "runtime.tar.zst.00" in log)
        log.clear()
        s.button.performClick()
        assertEquals("Installed. Tap Play.", s.finish())
        // On resume, part 00 is not asked for again, while part 01 is.
        assertFalse(log.toString(), "runtime.tar.zst.00" in log)
        assertTrue(log.toString(), "runtime.tar.zst.01" in log)
        server.stop(0)
    }

    @Test fun failedDownload() {
        val site = File(RuntimeEnvironment.getApplication().cacheDir, "site").apply { mkdirs() }
        File(Host.packs, "manifest.json").copyTo(File(site, "manifest.json"))
        // Part 00 is all zeros at its real length, so its size matches and only its digest check
        // fails.
        File(site, "runtime.tar.zst.00").writeBytes(ByteArray(File(Host.packs, "runtime.tar.zst.00").length().toInt()))
        val log = CopyOnWriteArrayList<String>()
        val (server, url) = Host.serve(site) { log += it }
        val s = Screen(url)
        s.download()
        val text = s.finish()
        assertTrue(text, text.startsWith("Could not finish: ") && "failed its check" in text)
        // The bad part is expected to be requested exactly five times before the run gives up.
        assertEquals(5, log.count { it == "runtime.tar.zst.00" })
        assertFalse(Dirs(s.activity).ready)
        server.stop(0)
    }

    @Test fun about() {
        val s = Screen()
        s.views.filterIsInstance<TextView>().single { it.text == "About and licences" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(MainActivity.ABOUT, shadowOf(dialog).message.toString())
    }

    /** The start screen as a user runs it: launcher intent with "packs", the box, the button. */
    class Screen(url: String = "http://127.0.0.1:9/") {
        val activity: MainActivity = RuntimeEnvironment.getApplication().let { app ->
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The activity starts from the package's launcher intent, with the given URL as its
            // "packs" extra.
            Robolectric.buildActivity(MainActivity::class.java, intent.putExtra("packs", url)).setup().get()
        }
        val views = Host.views(activity.window.decorView)
        val box = views.filterIsInstance<CheckBox>().single()
        val button = views.filterIsInstance<Button>().single { it !is CheckBox }
        val bar = views.filterIsInstance<ProgressBar>().single()
        /**
         * The status text is the view right after the bar in the same parent, so reordering that
         * layout breaks this lookup.
         */
        val status = (bar.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(bar) + 1) as TextView }

        /** Runs the UI while the worker works (real time), until [done]. */
        fun until(done: () -> Boolean) {
            // Two minutes from now, on the monotonic clock.
            val end = System.nanoTime() + 120_000_000_000L
            while (true) {
                // Idling the main looper runs pending main-thread work, so the screen can catch up
                // with the worker.
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                assertTrue("timed out; status: ${status.text}", System.nanoTime() < end)
                Thread.sleep(20)
            }
        }

        /**
         * The box must be ticked first, since the button stays disabled until then; the button
         * then reads Cancel for as long as the run lasts.
         */
        fun download() { box.performClick(); button.performClick(); assertEquals("Cancel", button.text) }

        /** The final status, once the run is over. */
        fun finish(): String { until { button.text != "Cancel" }; return status.text.toString() }
    }
}
