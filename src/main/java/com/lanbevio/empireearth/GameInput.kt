package com.lanbevio.empireearth

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import kotlin.math.abs

/**
 * Drives the game over an X connection from ONE serial thread. Pointing goes through the
 * [GameCursor]; clicks, keys, zoom and middle-button panning go through the [XClient].
 * Any failure closes the connection, and the next action reconnects.
 */
class GameInput(socketPath: String) {

    private val thread = HandlerThread("ee-input").apply { start() }
    private val handler = Handler(thread.looper)
    private val x = XClient(socketPath)
    private val cursor = GameCursor()

    /** The game's own resolution (framebuffer top-left), refreshed ~1 Hz. */
    @Volatile var gameWidth = Session.WIDTH
        private set
    @Volatile var gameHeight = Session.HEIGHT
        private set
    /** True while the cursor is attached and reports a value. */
    @Volatile var ready = false
        private set

    private var lastX = 0f
    private var lastY = 0f
    private var nextAttach = 0L

    // Middle-button panning: the drag is scaled by PAN_GAIN and the fractional remainder
    // carries over to the next step. The point where panning began is restored at the end.
    private var panning = false
    private var panRestX = 0f
    private var panRestY = 0f
    private var panX = 0f
    private var panY = 0f

    // Where the X pointer was last moved to.
    private var pointerX = 0
    private var pointerY = 0

    // When the cursor was last pointed; clicks wait at least SETTLE_MS after it.
    private var pointedAt = 0L

    init {
        handler.post(::poll)
    }

    fun post(a: Action) {
        handler.post { safely { run(a) } }
    }

    /** Raw keyboard key, serialised onto the input thread (never the GL thread). */
    fun key(code: Int, down: Boolean) {
        handler.post {
            safely { connected(); x.key(code, down); x.sync() }
        }
    }

    /** A complete key press: down, hold, up. */
    fun tap(code: Int) {
        handler.post {
            safely {
                connected()
                x.key(code, true); x.sync()
                SystemClock.sleep(CLICK_MS)
                x.key(code, false); x.sync()
            }
        }
    }

    fun close() {
        // Posted so that queued actions finish first; quitSafely then drops the pending delayed
        // poll.
        handler.post {
            cursor.detach()
            x.close()
            thread.quitSafely()
        }
    }

    // -- probing ----------------------------------------------------------------------

    private fun poll() {
        safely {
            connected()
            val (w, h) = x.gameSize()
            gameWidth = w; gameHeight = h
            val now = SystemClock.uptimeMillis()
            // nextAttach is shared with point(), so attach attempts from both paths together
            // happen at most once every 2 s.
            if (!cursor.attached && now >= nextAttach) {
                nextAttach = now + 2_000
                cursor.attach()
            }
            ready = cursor.attached && cursor.get() != null
        }
        // This is rescheduled outside safely, so polling continues after a failure and reconnects
        // on the next round.
        handler.postDelayed(::poll, 1_000)
    }

    /**
     * A reconnect resets the tracked pointer to screen centre. pan() relies on pointerX and
     * pointerY to keep the pointer off the screen edges.
     */
    private fun connected() {
        if (!x.connected) {
            x.connect()
            pointerX = x.screenWidth / 2
            pointerY = x.screenHeight / 2
        }
    }

    private fun run(a: Action) {
        connected()
        when (a) {
            is Action.Point -> point(a.x, a.y)

            is Action.Press -> {
                // Press waits for the pointer to settle just as Click does, so the button lands
                // where the cursor was last pointed.
                settle()
                x.button(a.button, a.down); x.sync()
            }

            is Action.Click -> {
                settle()
                x.button(a.button, true); x.sync()
                SystemClock.sleep(CLICK_MS)
                x.button(a.button, false); x.sync()
            }

            is Action.Zoom -> repeat(abs(a.steps)) {
                // In X, buttons 4 and 5 are wheel up and wheel down, and positive steps use 4.
                // Each notch is pressed and released at once, 40 ms apart.
                val btn = if (a.steps > 0) 4 else 5
                x.button(btn, true); x.button(btn, false); x.sync()
                SystemClock.sleep(40)
            }

            is Action.Pan -> pan(a.dx, a.dy)
            Action.PanEnd -> if (panning) {
                x.button(2, false); x.sync()   // release middle button
                panning = false
                // This restores the spot where panning began, through the cursor rather than the X
                // pointer.
                point(panRestX, panRestY)
            }
        }
    }

    private fun point(px: Float, py: Float) {
        // Clamping keeps the cursor EDGE pixels inside the game, so with a width of 1024, x lands
        // in 3..1020. A game narrower than 7 pixels makes coerceIn throw, which safely treats as a
        // failure.
        lastX = px.coerceIn(EDGE, gameWidth - 1 - EDGE)
        lastY = py.coerceIn(EDGE, gameHeight - 1 - EDGE)
        // If the cursor can't be set, try to re-attach it, at most every 2 s.
        if (!cursor.set(lastX, lastY) && SystemClock.uptimeMillis() >= nextAttach) {
            nextAttach = SystemClock.uptimeMillis() + 2_000
            if (cursor.attach()) cursor.set(lastX, lastY)
        }
        pointedAt = SystemClock.uptimeMillis()
    }

    /**
     * Wait until the pointer has been sitting still for at least [SETTLE_MS] since the last
     * move.
     */
    private fun settle() {
        val wait = pointedAt + SETTLE_MS - SystemClock.uptimeMillis()
        if (wait > 0) SystemClock.sleep(wait)
    }

    /**
     * The drag is inverted and scaled. For example, dx = 10 gives panX = -2.4, so the pointer
     * moves 2 pixels left and -0.4 carries to the next step, since toInt truncates toward zero.
     */
    private fun pan(dx: Float, dy: Float) {
        if (!panning) {
            panRestX = lastX; panRestY = lastY
            panX = 0f; panY = 0f
            recentre()
            x.button(2, true); x.sync()
            panning = true
        }
        panX -= dx * PAN_GAIN
        panY -= dy * PAN_GAIN
        val ix = panX.toInt(); val iy = panY.toInt()
        if (ix == 0 && iy == 0) return
        panX -= ix; panY -= iy

        val mx = pointerX + ix; val my = pointerY + iy
        val inside = mx in PAN_MARGIN until (x.screenWidth - PAN_MARGIN) &&
            my in PAN_MARGIN until (x.screenHeight - PAN_MARGIN)
        if (!inside) {
            // Near the screen edge: release, recentre, re-grab, so the pan can continue.
            x.button(2, false); x.sync()
            recentre()
            x.button(2, true); x.sync()
        }
        x.moveBy(ix, iy)
        x.sync()
        pointerX += ix; pointerY += iy
    }

    private fun recentre() {
        pointerX = x.screenWidth / 2; pointerY = x.screenHeight / 2
        x.moveTo(pointerX, pointerY)
        x.sync()
    }

    /**
     * Only Exception is caught. The connection is dropped and ready is cleared, so the next call's
     * connected() reconnects.
     */
    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, "input: ${e.message}")
            x.close()
            ready = false
        }
    }

    companion object {
        private const val TAG = "EEInput"
        private const val EDGE = 3f          // keep clicks inside the mapped canvas
        private const val CLICK_MS = 110L
        private const val SETTLE_MS = 80L
        private const val PAN_GAIN = 0.24f   // pointer travel per drag pixel
        private const val PAN_MARGIN = 40    // distance from the screen edge before recentring
    }
}
