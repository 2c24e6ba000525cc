/*
 * Robolectric tests that install the packs from a local server, open GameActivity, wait for its
 * cover to lift, then drive touches, keys and GameInput and read what game.log in dirs.logs
 * records. After each test the session is stopped and the run waits for GameService.session to
 * clear.
 */
package com.lanbevio.empireearth

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private lateinit var dirs: Dirs
    private var game: ActivityController<GameActivity>? = null
    /**
     * Read afresh on each use, and empty until the file exists.
     */
    private val log get() = File(dirs.logs, "game.log").takeIf { it.exists() }?.readText() ?: ""

    @Before
    fun prepare() {
        Host.prepare()
        dirs = Dirs(RuntimeEnvironment.getApplication())
    }

    @After
    fun quit() {
        GameService.session?.stopAll()
        // Lets up to ten seconds pass for the service to end the session before the activity is
        // torn down.
        Host.run(10_000) { GameService.session == null }
        game?.pause()?.stop()?.destroy()
    }

    /** Installs the stand-in packs and opens the game screen until its cover lifts. */
    private fun play(): GameActivity {
        val (server, url) = Host.serve(Host.packs)
        Packs(dirs, url).run { install(manifest()) { _, _, _ -> } }
        server.stop(0)
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().also { game = it }.get()
        // The cover is the first TextView whose text starts with "Starting"; play waits for it to
        // become GONE.
        val cover = views(activity).filterIsInstance<TextView>().first { it.text.startsWith("Starting") }
        assertTrue("the cover lifts", Host.run(120_000) { cover.visibility == View.GONE })
        return activity
    }

    private fun views(activity: android.app.Activity) = Host.views(activity.window.decorView)

    /**
     * Waits up to 15 seconds; on failure the assertion shows the log.
     */
    private fun waitFor(text: String) = assertTrue(log, Host.run(15_000) { text in log })

    @Test
    fun tapReachesTheGameAtThatPoint() {
        val view = views(play()).first { it is GameView }
        assertTrue(File(dirs.prefix, "user.reg").readText().contains("\"Music Enabled\"=dword:00000000"))
        Host.touch(view, 200f, 150f)
        // The click is expected at the touch's own view coordinates, 200,150.
        waitFor("button 1 up at 200,150")
    }

    @Test
    fun keysReachTheGame() {
        val activity = play()
        val menu = views(activity).first { it.contentDescription == "Esc: the game menu" }
        Host.touch(menu)
        waitFor("key 9 up")
        // Types "Ab" through the view's input connection.
        views(activity).first { it is GameView }.onCreateInputConnection(EditorInfo())!!.commitText("Ab", 1)
        waitFor("key 56 up")
        // Three downs with repeat counts 0, 1 and 2 and a single up are expected to give just one
        // key 24 down and one key 24 up.
        for (repeat in 0..2) activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, repeat))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Two "key 9 up" lines, the menu button's and Back's, split the log into three pieces.
        assertTrue(log, Host.run(15_000) { log.split("key 9 up").size == 3 })
        val keys = Regex("key (\\d+) (down|up)").findAll(log).map { it.value }.toList()
        // drop(2) skips the menu button's key 9 down and up.
        assertEquals(listOf("key 50 down", "key 38 down", "key 38 up", "key 50 up", "key 56 down", "key 56 up",
            "key 24 down", "key 24 up", "key 9 down", "key 9 up"), keys.drop(2))
    }

    @Test
    fun quitEndsEverySessionProcess() {
        val activity = play()
        GameService.stop(activity)
        assertTrue(Host.run(20_000) { activity.isFinishing })
        // Only process 1 may remain, so every process the session started has ended.
        assertEquals(listOf("1"), File("/proc").list()!!.filter { it.all(Char::isDigit) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Matching the exact class leaves out the CheckBox, which is also a Button.
        assertEquals("Play", views(main).filterIsInstance<Button>().first { it.javaClass == Button::class.java }.text)
    }

    @Test
    fun failedStartIsShown() {
        // The packs are marked installed with no files behind them, so the start must fail; the
        // error shown is expected to name user.reg.
        for (id in listOf("runtime", "prefix", "game")) dirs.markInstalled(id, "none")
        val main = Host.launch(MainActivity::class.java)
        views(main).filterIsInstance<Button>().first { it.javaClass == Button::class.java }.performClick()
        // Also waits for the main screen to be back on top.
        assertTrue(Host.run(20_000) { GameService.lastError != null && GameService.session == null && Host.top === main })
        val status = views(main).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(status.toString(), status.any { it.startsWith("The last start failed: ") && "user.reg" in it })
    }

    @Test
    fun cursorPanAndZoomRules() {
        play()
        val cursor = GameCursor()
        assertTrue(cursor.attach())
        cursor.set(12f, 34f)
        assertEquals(12f to 34f, cursor.get())
        val input = GameInput(dirs.xSocket.path)
        input.post(Action.Point(300f, 200f))
        repeat(25) { input.post(Action.Pan(-100f, 0f)) }    // 24 px a step: past the right margin
        assertTrue(Host.run(15_000) { log.split("button 2 down").size == 3 })
        // Moving the cursor before PanEnd shows that PanEnd puts it back at the last Point,
        // 300,200.
        cursor.set(5f, 5f)
        input.post(Action.PanEnd)
        // Zoom +1 is expected as button 4, and Zoom -1 as button 5.
        input.post(Action.Zoom(+1)); input.post(Action.Zoom(-1))
        waitFor("button 5 up")
        assertEquals(300f to 200f, cursor.get())
        val buttons = Regex("button (\\d) (down|up)").findAll(log).map { it.value }.toList()
        assertEquals(listOf("button 2 down", "button 2 up", "button 2 down", "button 2 up",
            "button 4 down", "button 4 up", "button 5 down", "button 5 up"), buttons)
        input.close()
    }
}
