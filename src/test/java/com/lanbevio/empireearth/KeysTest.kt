/*
 * Checks the Keys tables: forChar gives an X keycode and a flag set for shifted characters ('!'
 * shares 10 with '1'), or null for a character it lacks; forAndroid maps Android key codes and
 * gives null for the camera key.
 */
package com.lanbevio.empireearth

import android.view.KeyEvent.*
import org.junit.Assert.*
import org.junit.Test

class KeysTest {
    @Test fun chars() {
        assertEquals(24 to false, Keys.forChar('q'))
        assertEquals(58 to true, Keys.forChar('M'))
        assertEquals(10 to true, Keys.forChar('!'))
        assertEquals(61 to true, Keys.forChar('?'))
        assertEquals(61 to false, Keys.forChar('/'))
        assertEquals(10 to false, Keys.forChar('1'))
        assertEquals(18 to false, Keys.forChar('9'))
        assertEquals(19 to false, Keys.forChar('0'))
        assertNull(Keys.forChar('é'))
    }

    @Test fun android() {
        assertEquals(listOf(38, 10, 19, 67, 76, 95, 96, null),
            listOf(KEYCODE_A, KEYCODE_1, KEYCODE_0, KEYCODE_F1, KEYCODE_F10, KEYCODE_F11, KEYCODE_F12, KEYCODE_CAMERA)
                .map(Keys::forAndroid))
    }
}
