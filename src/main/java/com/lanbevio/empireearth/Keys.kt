/*
 * Translates typed characters and Android key codes into the game's numeric keycodes. forChar
 * checks the letter rows first, then digits, then the unshifted and shifted symbol tables, and
 * returns the keycode with a flag saying shift must be held. forAndroid passes letters and digits
 * through forChar, keeps only the keycode and drops the flag, and maps the other keys directly.
 */
package com.lanbevio.empireearth

import android.view.KeyEvent

/**
 * Maps characters and Android key codes to the game's keycodes.
 */
object Keys {
    const val SHIFT = 50 // left shift

    // letter rows: row string -> keycode of its first letter
    private val rows = listOf(
        "qwertyuiop" to 24,        // q..p → 24..33
        "asdfghjkl" to 38,         // a..l → 38..46
        "zxcvbnm" to 52,           // z..m → 52..58
    )

    // non-letter keys: char -> keycode
    private val plain = mapOf(
        ' ' to 65, '\n' to 36, '-' to 20, '=' to 21,
        '[' to 34, ']' to 35, ';' to 47, '\'' to 48, '`' to 49, '\\' to 51,
        ',' to 59, '.' to 60, '/' to 61,
    )

    // shifted symbols: char -> base keycode (needs shift)
    private val shifted = mapOf(
        '!' to 10, '@' to 11, '#' to 12, '$' to 13, '%' to 14, '^' to 15, '&' to 16,
        '*' to 17, '(' to 18, ')' to 19, '_' to 20, '+' to 21,
        '{' to 34, '}' to 35, ':' to 47, '"' to 48, '~' to 49, '|' to 51,
        '<' to 59, '>' to 60, '?' to 61,
    )

    /** @return Pair(keycode, needsShift) or null if unsupported. */
    fun forChar(c: Char): Pair<Int, Boolean>? {
        // One row table serves both cases because the letter is lowercased first; case comes back
        // only as the shift flag. For example, 'W' becomes 'w' at index 1 of the first row, giving
        // 24+1=25 with shift true.
        val lc = c.lowercaseChar()
        for ((row, base) in rows) {
            val i = row.indexOf(lc)
            if (i >= 0) return (base + i) to c.isUpperCase()
        }
        // Digits 1-9 use consecutive keycodes: '1' has char code 49, so 49-39=10, and '0' comes
        // after '9' at 19.
        if (c in '1'..'9') return (c.code - 39) to false // 1→10 … 9→18
        if (c == '0') return 19 to false
        plain[c]?.let { return it to false }
        // Shifted symbols reuse the base keycode of the key they share, such as '_' and '-' both
        // on 20, so only the flag tells them apart.
        shifted[c]?.let { return it to true }
        return null
    }

    /**
     * Keycode for an Android [KeyEvent] key code, or null if unmapped.
     */
    fun forAndroid(keyCode: Int): Int? = when (keyCode) {
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> forChar('a' + (keyCode - KeyEvent.KEYCODE_A))?.first
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> forChar('0' + (keyCode - KeyEvent.KEYCODE_0))?.first
        KeyEvent.KEYCODE_ESCAPE -> GameActivity.KEY_ESCAPE
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> GameActivity.KEY_ENTER
        KeyEvent.KEYCODE_DEL -> GameActivity.KEY_BACKSPACE
        KeyEvent.KEYCODE_FORWARD_DEL -> 119         // delete
        KeyEvent.KEYCODE_TAB -> 23
        KeyEvent.KEYCODE_SPACE -> 65
        // Left and right variants share one keycode, so the game cannot tell them apart.
        KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> SHIFT
        KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> 37
        KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT -> 64
        KeyEvent.KEYCODE_DPAD_UP -> 111
        KeyEvent.KEYCODE_DPAD_DOWN -> 116
        KeyEvent.KEYCODE_DPAD_LEFT -> 113
        KeyEvent.KEYCODE_DPAD_RIGHT -> 114
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F10 -> keyCode - 64
        KeyEvent.KEYCODE_F11 -> 95
        KeyEvent.KEYCODE_F12 -> 96
        KeyEvent.KEYCODE_MINUS -> 20
        KeyEvent.KEYCODE_EQUALS -> 21
        KeyEvent.KEYCODE_COMMA -> 59
        KeyEvent.KEYCODE_PERIOD -> 60
        KeyEvent.KEYCODE_SLASH -> 61
        else -> null
    }
}
