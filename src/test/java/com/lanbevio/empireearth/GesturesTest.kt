/*
 * Unit tests feed Gestures timed finger events by pointer id, record every Action and buzz it
 * emits, and compare tap, hold, drag, pan, pinch and two-finger tap against exact expected lists.
 */
package com.lanbevio.empireearth

import com.lanbevio.empireearth.Action.*
import org.junit.Assert.*
import org.junit.Test

class GesturesTest {
    val out = mutableListOf<Action>()
    var buzz = 0
    /**
     * Each test gets a fresh list, counter and Gestures, since JUnit builds a new test instance
     * for each test.
     */
    val g = Gestures(10f, { out += it }) { buzz++ }

    @Test fun tap() {
        g.down(0, 5f, 6f, 0); g.up(0, 5f, 6f, 90)
        assertEquals(listOf(Point(5f, 6f), Click(1)), out)
    }

    @Test fun hold() {
        // Only the tick at HOLD_MS buzzes; the later tick and the release add Click(3) and no
        // Click(1).
        g.down(0, 5f, 6f, 0); g.tick(100); g.tick(Gestures.HOLD_MS); g.tick(900); g.up(0, 5f, 6f, 999)
        assertEquals(listOf(Point(5f, 6f), Click(3)), out)
        assertEquals(1, buzz)
    }

    @Test fun drag() {
        // The move to 8 adds nothing; the move to 20 presses button 1 and then points there.
        g.down(0, 0f, 0f, 0); g.move(0, 8f, 0f, 10); g.move(0, 20f, 0f, 20); g.move(0, 30f, 0f, 30)
        g.up(0, 40f, 0f, 40); g.tick(2000)
        assertEquals(listOf(Point(0f, 0f), Press(1, true), Point(20f, 0f), Point(30f, 0f), Point(40f, 0f), Press(1, false)), out)
    }

    @Test fun dragReleasedBySecondFingerOrCancel() {
        g.down(0, 0f, 0f, 0); g.move(0, 20f, 0f, 10); g.down(1, 90f, 0f, 20)
        assertEquals(listOf(Point(0f, 0f), Press(1, true), Point(20f, 0f), Press(1, false)), out)
        g.cancel(); out.clear()
        g.down(0, 0f, 0f, 0); g.move(0, 20f, 0f, 10); g.cancel()
        assertEquals(Press(1, false), out.last())
        assertTrue(g.idle)
    }

    @Test fun pan() {
        g.down(0, 0f, 0f, 0); g.down(1, 100f, 0f, 0)
        // Each finger moves 30 and each move yields Pan(0, 15); finger 1's move after finger 0
        // lifts yields nothing, and its release ends the pan.
        g.move(0, 0f, 30f, 10); g.move(1, 100f, 30f, 20); g.up(0, 0f, 30f, 30); g.move(1, 100f, 90f, 40); g.up(1, 0f, 0f, 50)
        assertEquals(listOf(Point(0f, 0f), Pan(0f, 15f), Pan(0f, 15f), PanEnd), out)
    }

    @Test fun pinch() {
        g.down(0, 0f, 0f, 0); g.down(1, 100f, 0f, 0); g.move(1, 200f, 0f, 10); g.move(1, 50f, 0f, 20)
        assertEquals(listOf(Zoom(3), Zoom(-6)), out.filterIsInstance<Zoom>())
    }

    @Test fun twoFingerTap() {
        g.down(0, 5f, 6f, 0); g.down(1, 50f, 50f, 10); g.up(1, 52f, 50f, 100); g.up(0, 7f, 6f, 120)
        assertEquals(listOf(Point(5f, 6f), Point(5f, 6f), Click(3)), out)
    }
}
