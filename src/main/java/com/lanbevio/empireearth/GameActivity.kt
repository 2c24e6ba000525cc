package com.lanbevio.empireearth

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Plays the game: the shared framebuffer on screen, and [GameInput] for
 * everything going in.
 */
class GameActivity : Activity() {
    /**
     * One instance, so removeOnExit in onDestroy matches the lambda registered in onCreate. finish
     * always goes through runOnUiThread, whichever thread calls it.
     */
    private val onExit: () -> Unit = { runOnUiThread { finish() } }
    private lateinit var dirs: Dirs
    private lateinit var view: GameView
    private lateinit var loading: TextView

    /** The live connection for this game. */
    private lateinit var input: GameInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MainActivity.showOverLockForTests(this)
        dirs = Dirs(this)

        // Start the service if it isn't already running.
        if (!GameService.running) GameService.start(this)
        // Must precede the view: KeyboardGameView's constructor hands dirs and input to GameView,
        // and an uninitialised lateinit there would throw.
        input = GameInput(dirs.xSocket.path)

        view = KeyboardGameView(this)
        loading = TextView(this).apply {
            // Covers the game until its input is ready.
            text = "Starting Empire Earth…\nThe first screen takes about a minute."
            setTextColor(getColor(R.color.ee_parchment))
            textSize = 16f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
        }

        val root = FrameLayout(this).apply {
            addView(view)
            // Added after the view so it draws over the game.
            addView(loading)
            // Two thumb clusters, not one: navigation on the left, actions
            // on the right. Everything finger-sized and inside reach.
            addView(column(
                Gravity.START,
                listOf(
                    key("Menu", "Esc: the game menu") { input.tap(KEY_ESCAPE) },
                    key("⌨", "Keyboard") { toggleKeyboard() },
                    key("Enter", "Enter") { input.tap(KEY_ENTER) },
                ),
            ))
            addView(column(
                Gravity.END,
                listOf(
                    key("+", "Zoom in") { input.post(Action.Zoom(+1)) },
                    key("−", "Zoom out") { input.post(Action.Zoom(-1)) },
                    key("H", "Capitol (H)") { input.tap(KEY_H) },
                ),
            ))
        }
        setContentView(root)

        GameService.onExit(onExit)

        // Loading cover: lift once the input is ready, otherwise check again shortly.
        view.post(object : Runnable {
            override fun run() {
                if (input.ready) {
                    // Faded, then GONE, so it leaves layout and drawing; the poll stops
                    // rescheduling here.
                    loading.animate().alpha(0f).withEndAction { loading.visibility = View.GONE }
                } else {
                    // Checks every 500 ms until the input is ready.
                    view.postDelayed(this, 500)
                }
            }
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    override fun onResume() { super.onResume(); view.onResume() }
    override fun onPause() { view.onPause(); super.onPause() }

    override fun onDestroy() {
        GameService.removeOnExit(onExit)
        input.close()
        super.onDestroy()
    }

    /** Back opens the game's own menu. */
    @Deprecated("Back opens the game's own menu")
    override fun onBackPressed() { input.tap(KEY_ESCAPE) }

    // The view must hold input focus for the IME to talk to it. If the
    // keyboard can't be shown the normal way, force it.
    private fun toggleKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java)
        view.requestFocus()
        // showSoftInput is only tried if the view is already active; otherwise, or if it refuses,
        // the forced toggle runs.
        if (!(imm.isActive(view) && imm.showSoftInput(view, 0))) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    private fun column(align: Int, keys: List<View>) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(14)
        setPadding(pad, pad, pad, pad)
        // Each key is 64×52 dp with a 12 dp gap; at density 2.0 that is 128×104 px.
        keys.forEach { addView(it, LinearLayout.LayoutParams(dp(64), dp(52)).apply { bottomMargin = dp(12) }) }
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            align or Gravity.CENTER_VERTICAL,
        )
    }

    private fun key(label: String, desc: String, onTap: () -> Unit) = TextView(this).apply {
        text = label
        contentDescription = desc
        setTextColor(getColor(R.color.ee_parchment))
        textSize = 17f
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(0x55302010)
            // The stroke colour literal is above Int range, so it is a Long; toInt keeps the same
            // ARGB bits.
            setStroke(dp(1), 0xAAD9B45A.toInt())
        }
        // Fire on release, straight from the touch events.
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning true consumes every event, so the TextView's own click handling never
                // runs.
                MotionEvent.ACTION_DOWN -> {
                    alpha = 0.6f; performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                MotionEvent.ACTION_UP -> { alpha = 1f; onTap() }
                // A cancelled gesture only restores alpha and sends nothing.
                MotionEvent.ACTION_CANCEL -> alpha = 1f
            }
            true
        }
    }

    /**
     * Truncates: 14 dp at density 2.625 is 36.75, giving 36 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is left to onBackPressed; other mapped keys go to the game.
        val code = if (event.keyCode == KeyEvent.KEYCODE_BACK) null else Keys.forAndroid(event.keyCode)
        if (code != null) {
            when (event.action) {
                // Auto-repeat downs are dropped, so holding a key gives the game one press; the
                // release is always sent.
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) input.key(code, true)
                KeyEvent.ACTION_UP -> input.key(code, false)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Tap a key, with shift held around it when asked. */
    private fun type(code: Int, shift: Boolean) {
        // Order matters: shift goes down before the tap and up after it.
        if (shift) input.key(Keys.SHIFT, true)
        input.tap(code)
        if (shift) input.key(Keys.SHIFT, false)
    }

    /**
     * The game view, accepting the soft keyboard and turning what it sends
     * into key taps for the game.
     */
    private inner class KeyboardGameView(context: Context) : GameView(context, dirs.framebuffer, input) {
        /**
         * Required for the IME to treat this view as a text target and show the soft keyboard for
         * it.
         */
        override fun onCheckIsTextEditor(): Boolean = true

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
            // Plain text, no suggestions: each key is passed on as it happens.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
            // false: not a full editor, so text is passed on here rather than kept in an edit
            // buffer.
            return object : BaseInputConnection(this, false) {
                override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                    for (c in text) {
                        // Characters with no mapping are skipped.
                        Keys.forChar(c)?.let { (code, shift) -> type(code, shift) }
                    }
                    return true
                }

                override fun deleteSurroundingText(before: Int, after: Int): Boolean {
                    // Sends at least one backspace, even when before is 0; after is ignored.
                    repeat(maxOf(before, 1)) { input.tap(KEY_BACKSPACE) }
                    return true
                }

                override fun sendKeyEvent(event: KeyEvent): Boolean {
                    // Only the down acts, because tap already sends press and release; acting on
                    // the up too would type twice.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        Keys.forAndroid(event.keyCode)?.let { input.tap(it) }
                    }
                    return true
                }
            }
        }
    }

    companion object {
        /**
         * Codes in the space GameInput takes, which Keys.forAndroid maps into; not Android
         * KeyEvent codes.
         */
        const val KEY_BACKSPACE = 22
        const val KEY_ENTER = 36
        const val KEY_ESCAPE = 9
        const val KEY_H = 43
    }
}
