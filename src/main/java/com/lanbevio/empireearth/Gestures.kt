package com.lanbevio.empireearth

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln

/**
 * Trackpad gesture recogniser.
 *
 *   • one-finger drag  → drag (hold mouse button 1, move)
 *   • one-finger hold  → right-click, fires once
 *   • one-finger quick tap → left-click
 *   • two-finger       → pan (scroll) + pinch (map zoom); a quick two-finger tap
 *                        with no pan/zoom → right-click
 *
 * Pure and Android-free: the view feeds it `(id, x, y, timeMs)` and it emits [Action]s
 * through a sink.
 */
class Gestures(
    /** Pixels of finger movement before a press arms as a drag (separates drag from tap). */
    private val slop: Float,
    private val emit: (Action) -> Unit,
    /** Called once when a long-press context click fires (e.g. a haptic buzz). */
    private val haptic: () -> Unit = {},
) {
    // PENDING is a press that has neither moved past slop nor been held long enough. HELD and DONE
    // ignore further input until every finger is lifted.
    private enum class State { IDLE, PENDING, DRAGGING, HELD, TWO, DONE }

    // Insertion order matters: centroid() reads the first two fingers that went down, so a third
    // finger has no effect.
    private val points = LinkedHashMap<Int, FloatArray>() // id -> [x,y]
    private var state = State.IDLE

    // one-finger tracking (first finger)
    private var startX = 0f
    private var startY = 0f
    private var startT = 0L

    // two-finger tracking
    private var twoStartT = 0L
    private var lastCx = 0f
    private var lastCy = 0f
    private var zoomBase = 0.0
    private var panned = false
    private var zoomed = false

    /** True once every finger is lifted. */
    val idle: Boolean get() = state == State.IDLE

    fun down(id: Int, x: Float, y: Float, t: Long) {
        points[id] = floatArrayOf(x, y)
        when (state) {
            State.IDLE -> {
                state = State.PENDING
                startX = x; startY = y; startT = t
                // The cursor is moved to the press point first, so a later click or drag starts
                // there.
                emit(Action.Point(x, y))
            }
            State.PENDING, State.DRAGGING -> {
                // A second finger during a drag releases button 1 first, so the button is not left
                // held while panning.
                if (state == State.DRAGGING) emit(Action.Press(1, false))
                beginTwo(t)
            }
            else -> {}
        }
    }

    fun move(id: Int, x: Float, y: Float, t: Long) {
        // Moves for ids never seen by down() are ignored.
        val p = points[id] ?: return
        p[0] = x; p[1] = y
        when (state) {
            State.PENDING -> {
                if (hypot((x - startX).toDouble(), (y - startY).toDouble()).toFloat() > slop) {
                    state = State.DRAGGING
                    emit(Action.Press(1, true))      // begin holding the button
                    emit(Action.Point(x, y))         // warp to latest as the drag begins
                }
            }
            State.DRAGGING -> emit(Action.Point(x, y))
            State.TWO -> two()
            else -> {}
        }
    }

    fun up(id: Int, x: Float, y: Float, t: Long) {
        points[id]?.let { it[0] = x; it[1] = y }
        when (state) {
            State.PENDING -> emit(Action.Click(1))   // quick tap → left-click
            State.DRAGGING -> {
                emit(Action.Point(x, y))
                emit(Action.Press(1, false))         // release the button
            }
            State.TWO -> {
                if (panned) emit(Action.PanEnd)
                else if (!zoomed && (t - twoStartT) <= TWO_FINGER_TAP_MS) {
                    // The right-click lands at the first finger's down point, not where the
                    // fingers ended.
                    emit(Action.Point(startX, startY)); emit(Action.Click(3)) // two-finger tap → right-click
                }
                state = State.DONE
            }
            else -> {}
        }
        // Lifting any finger moves the rest to DONE, so the remaining finger cannot start a new
        // drag or tap.
        points.remove(id)
        if (points.isEmpty()) state = State.IDLE
        else if (state != State.IDLE && state != State.TWO) state = State.DONE
    }

    /** Call periodically (e.g. each frame) to fire a long-press context click. */
    fun tick(t: Long) {
        // Only PENDING can become a long press, so moving past slop within HOLD_MS cancels it. A
        // HELD release emits nothing.
        if (state == State.PENDING && t - startT >= HOLD_MS) {
            state = State.HELD
            haptic()
            emit(Action.Click(3)) // right-click at the press point
        }
    }

    fun cancel() {
        // Closes an open drag or pan so the receiver is not left with the button held or a pan
        // unfinished.
        if (state == State.DRAGGING) emit(Action.Press(1, false))
        if (state == State.TWO && panned) emit(Action.PanEnd)
        points.clear()
        state = State.IDLE
    }

    private fun beginTwo(t: Long) {
        state = State.TWO
        twoStartT = t
        panned = false
        zoomed = false
        val (cx, cy, d) = centroid()
        lastCx = cx; lastCy = cy
        // The distance is clamped to at least 1 so ln never gets 0 and returns negative infinity.
        zoomBase = ln(d.toDouble().coerceAtLeast(1.0))
    }

    private fun two() {
        val (cx, cy, d) = centroid()
        val dx = cx - lastCx
        val dy = cy - lastCy
        // Once panning starts, every move pans with no slop. Until then lastCx and lastCy stay
        // put, so slow drift adds up until it passes slop.
        if (panned || hypot(dx.toDouble(), dy.toDouble()).toFloat() > slop) {
            if (!panned) panned = true
            emit(Action.Pan(dx, dy))
            lastCx = cx; lastCy = cy
        }
        val logRatio = ln(d.toDouble().coerceAtLeast(1.0)) - zoomBase
        if (abs(logRatio) >= ZOOM_STEP) {
            // toInt truncates toward zero, and pinching in gives negative steps. For example,
            // 100→150 px gives ln 1.5 ≈ 0.405, so 2 steps, and the 0.045 left over carries into
            // the next move.
            val steps = (logRatio / ZOOM_STEP).toInt()
            zoomed = true
            emit(Action.Zoom(steps))
            zoomBase += steps * ZOOM_STEP
        }
    }

    private fun centroid(): Triple<Float, Float, Float> {
        val pts = points.values.take(2)
        // With one point, the distance of 1 keeps ln at 0.
        if (pts.size < 2) return Triple(pts[0][0], pts[0][1], 1f)
        val cx = (pts[0][0] + pts[1][0]) / 2f
        val cy = (pts[0][1] + pts[1][1]) / 2f
        val dist = hypot((pts[0][0] - pts[1][0]).toDouble(), (pts[0][1] - pts[1][1]).toDouble()).toFloat()
        return Triple(cx, cy, dist)
    }

    companion object {
        const val TWO_FINGER_TAP_MS = 280L
        /** Hold this long (still, before dragging) for a long-press context click. */
        const val HOLD_MS = 420L
        /**
         * This step is in ln of finger distance, so one step is a spread change of e^0.18, about
         * 1.2×.
         */
        const val ZOOM_STEP = 0.18
    }
}
