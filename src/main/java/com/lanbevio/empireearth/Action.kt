package com.lanbevio.empireearth

/**
 * User input -> game, as pure value types.
 */
sealed interface Action {
    data class Point(val x: Float, val y: Float) : Action

    data class Press(val button: Int, val down: Boolean) : Action

    /** Zoom by a number of steps. */

    data class Zoom(val steps: Int) : Action

    /**
     * Pan carries movement deltas, unlike Point's absolute position; PanEnd has no fields.
     */
    data class Pan(val dx: Float, val dy: Float) : Action

    data object PanEnd : Action

    data class Click(val button: Int) : Action
}
