/*
 * Robolectric checks on the start screen and the manifest parser: Download stays disabled until
 * the ownership box is ticked and turns off again when the box is cleared, and Packs.parse reads a
 * one-pack manifest into Pack and Part values.
 */
package com.lanbevio.empireearth

import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun downloadNeedsOwnership() {
        Host.prepare()
        val s = InstallTest.Screen()
        assertTrue(s.views.any { v -> v is TextView && v.text.toString() == "EMPIRE EARTH" })
        assertEquals("Download (570 MB)", s.button.text.toString())
        assertFalse(s.button.isEnabled)
        s.box.performClick()
        assertTrue(s.button.isEnabled)
        s.box.performClick()
        assertFalse(s.button.isEnabled)
    }

    @Test fun manifest() {
        val json = """{"schema":1,"packs":[{"id":"game","sha256":"ab","bytes":3,"tarBytes":9,"parts":[{"path":"p/0","bytes":3,"sha256":"cd"}]}]}"""
        assertEquals(listOf(Packs.Pack("game", "ab", 3, 9, listOf(Packs.Part("p/0", 3, "cd")))), Packs.parse(json))
        // Schema 2 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Packs.parse(json.replace(":1,", ":2,")) }
    }
}
