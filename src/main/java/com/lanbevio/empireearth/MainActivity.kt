/*
 * Builds the start screen in code and drives it from one refresh routine, which reads whether the
 * game files are ready, whether an install is running and the game service's state. The single
 * action button cancels a running install, opens the game activity once files are ready, or
 * creates a Packs downloader and runs its manifest and install on a background thread. Progress
 * and the final result are posted back to the UI thread. That thread clears the installing field
 * and the keep-screen-on flag, then refreshes. The ownership checkbox gates the download button,
 * and a stored preference can replace the build's collection URL.
 */
package com.lanbevio.empireearth

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Start screen: states are MISSING -> DOWNLOADING -> READY.
 */
class MainActivity : Activity() {

    private lateinit var dirs: Dirs
    private lateinit var action: Button
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var own: CheckBox
    /**
     * Non-null from the moment an install starts until its UI-thread completion block runs;
     * refresh and onAction treat non-null as the downloading state, whatever the files look like.
     */
    @Volatile private var installing: Packs? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dirs = Dirs(this)
        // Collection URL override for debug builds: an intent extra is stored once. The activity is
        // exported, so a release build takes no download source from another app.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            // The value is saved in preferences, so later launches without the extra keep using it
            // until another extra overwrites it.
            intent.getStringExtra("packs")?.let { prefs().edit().putString("packs", it).apply() }
        showOverLockForTests(this)

        val accent = getColor(R.color.ee_gold)
        val parchment = getColor(R.color.ee_parchment)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(56), dp(28), dp(28))
        }
        root.addView(text("EMPIRE EARTH", 34f, accent, bold = true))
        root.addView(text("The original 2001 game, on your phone", 15f).apply {
            setPadding(0, dp(6), 0, dp(28))
        })

        own = CheckBox(this).apply {
            text = "I own a legitimate copy of Empire Earth"
            setTextColor(parchment)
            textSize = 15f
            buttonTintList = ColorStateList.valueOf(accent)
            // Toggling re-runs refresh, so the download button's enabled state and dimming follow
            // the checkbox immediately.
            setOnCheckedChangeListener { _, _ -> refresh() }
        }
        root.addView(own)

        action = Button(this).apply {
            textSize = 18f
            setTextColor(0xFF1B140A.toInt())
            isAllCaps = false
            background = GradientDrawable().apply {
                cornerRadius = dp(26).toFloat(); setColor(accent)
            }
            setOnClickListener { onAction() }
        }
        root.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56))
            .apply { topMargin = dp(16) })

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(accent)
        }
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12))
            .apply { topMargin = dp(18) })

        status = text("", 14f).apply { setPadding(0, dp(12), 0, 0) }
        root.addView(status)

        root.addView(text(HELP, 14f).apply {
            setPadding(0, dp(28), 0, 0); gravity = Gravity.START
        })

        root.addView(text("About and licences", 14f, accent).apply {
            setPadding(0, dp(24), 0, dp(8))
            setOnClickListener { showAbout() }
        })

        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)
        refresh()
    }

    /**
     * Refreshing on resume updates the Play or Return label and the last start error after coming
     * back from the game.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        val ready = dirs.ready
        own.visibility = if (ready) View.GONE else View.VISIBLE
        // Branch order matters: a running install shows Cancel even if the files already report
        // ready. The status line is rewritten only in the ready branch or when it is empty, so an
        // install result message survives later refreshes while files are missing.
        when {
            installing != null -> { action.text = "Cancel"; action.isEnabled = true; action.alpha = 1f }
            ready -> {
                action.text = if (GameService.running) "Return to the game" else "Play"
                action.isEnabled = true; action.alpha = 1f
                status.text = GameService.lastError?.let { "The last start failed: $it" } ?: ""
            }
            else -> {
                action.text = "Download (570 MB)"
                action.isEnabled = own.isChecked
                action.alpha = if (own.isChecked) 1f else 0.5f
                if (status.text.isEmpty())
                    status.text = "Needs about 2.5 GB of free space. Wi-Fi recommended."
            }
        }
    }

    private fun onAction() {
        // A second tap only raises the cancel flag and returns; the worker keeps running until
        // Packs stops, and installing is cleared only in the completion block.
        installing?.let { it.cancelled = true; return }
        if (dirs.ready) {
            startActivity(Intent(this, GameActivity::class.java))
            return
        }
        // A stored "packs" URL wins over the build default; only debug builds ever write it.
        val packs = Packs(dirs, prefs().getString("packs", null) ?: BuildConfig.PACKS_URL)
        installing = packs
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        progress.visibility = View.VISIBLE; status.text = "Connecting…"
        refresh()
        Thread {
            // runCatching turns any failure, including the one a cancellation causes, into a
            // Result that the completion block folds into a message.
            val r = runCatching {
                packs.install(packs.manifest()) { step, done, total ->
                    runOnUiThread {
                        // Callbacks may come from the worker thread, so UI updates are posted.
                        // Example: done 285 and total 570 give bar 1000*285/570 = 500 and "50%".
                        // maxOf keeps a zero total from dividing by zero.
                        progress.progress = (1000L * done / maxOf(total, 1L)).toInt()
                        status.text = "$step…  ${done * 100 / maxOf(total, 1L)}%"
                    }
                }
            }
            runOnUiThread {
                installing = null
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                progress.visibility = View.GONE
                // refresh runs before the result text is set, because its ready branch would
                // otherwise clear the "Installed" message.
                refresh()
                status.text = r.fold({ "Installed. Tap Play." },
                    { e -> if (packs.cancelled) "Paused. Downloaded parts are kept." else "Could not finish: ${e.message}. Try again to resume." })
            }
        }.start()
    }

    private fun showAbout() {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("About")
            .setMessage(ABOUT)
            .setPositiveButton("OK", null).show()
    }

    private fun text(s: String, sp: Float, color: Int = getColor(R.color.ee_parchment),
                     bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color); gravity = Gravity.CENTER
        if (bold) typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        setLineSpacing(0f, 1.15f)
    }

    /**
     * Truncates toward zero: 28 dp at density 2.75 gives 77 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun prefs() = prefs(this)

    companion object {
        const val HELP = """How to play
• Tap: select, press buttons
• Touch and hold: command — move, gather, attack
• Drag: box-select units
• Two fingers: drag to move the map, pinch to zoom
• Back or Menu: the game menu; ⌨ opens the keyboard"""
        const val ABOUT = """Empire Earth for Android runs the original Empire Earth (2001) on your phone: Box64 runs Wine on an Ubuntu arm64 userland under proot, with software OpenGL (Mesa llvmpipe).

This is an independent, non-commercial project. It is not affiliated with, endorsed by or sponsored by the publishers or rights holders of Empire Earth. Use requires a legitimately obtained copy of the game.

Open-source components: proot (GPL-2.0), talloc (LGPL-3.0), libandroid-shmem (BSD-3-Clause), Box64 (MIT), Wine (LGPL-2.1), Mesa (MIT), X.Org Xvfb (MIT/X11), glibc (LGPL-2.1), Ubuntu packages (their own licences), zstd-jni (BSD-2-Clause). Source: the projects' public repositories; the versions used are listed in the app's repository.

No sound yet."""

        // Private preferences file "ee", exposed on the companion so other activities can read the
        // same keys, such as "packs".
        fun prefs(a: Activity): SharedPreferences = a.getSharedPreferences("ee", Context.MODE_PRIVATE)

        // Hook for test builds; does nothing here.
        fun showOverLockForTests(a: Activity) {}
    }
}
