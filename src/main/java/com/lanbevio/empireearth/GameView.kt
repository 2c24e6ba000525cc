/*
 * Shows a memory-mapped framebuffer file as a GLES texture and maps touches back into game pixels.
 * While the view is attached, a ticker on the UI thread asks for a frame and advances the gesture
 * clock every 33 ms. Each frame, the renderer maps the file on first use, uploads the game's rows,
 * fits the game rect into the view and publishes left, top and scale. onTouchEvent reads those
 * three values to convert touch points before passing them to Gestures, which is given input::post
 * as its action sink.
 */
package com.lanbevio.empireearth

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GLES view over the framebuffer via an mmap'd view — no per-frame copies.
 *
 * The game rect is letterboxed into the view, and touches are mapped back into game
 * coordinates and handed to [Gestures], which sends the resulting actions to [GameInput].
 */
open class GameView(context: Context, private val framebuffer: File, private val input: GameInput) :
    GLSurfaceView(context) {

    private val renderer = Renderer()
    /**
     * The first argument scales with display density: at density 3 it is 3 * 14 / 1.8 ≈ 23.3 px.
     */
    private val gestures = Gestures(
        resources.displayMetrics.density * 14f / 1.8f,
        input::post,
        { performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) },
    )

    /** Where the game rect is on screen: offset and on-screen size per game pixel, updated every frame. */
    @Volatile private var left = 0f
    @Volatile private var top = 0f
    @Volatile private var scale = 1f

    /**
     * With RENDERMODE_WHEN_DIRTY this is the only source of frames. It reposts itself every 33 ms,
     * about 30 Hz, so Gestures also sees the clock advance when no touch events arrive.
     */
    private val ticker = object : Runnable {
        override fun run() {
            requestRender()
            gestures.tick(SystemClock.uptimeMillis())
            postDelayed(this, 33)
        }
    }

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY   // ticker drives the repaint
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(ticker)
    }

    /**
     * Removing the callbacks stops the self-reposting ticker; otherwise it would keep running
     * after detach.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    /**
     * actionIndex only names the pointer that went down or up, while a MOVE event carries every
     * pointer, hence the loop. Returning true consumes every event, so the rest of each gesture
     * keeps arriving here.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val ptr = e.actionIndex
        val now = SystemClock.uptimeMillis()

        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                gestures.down(e.getPointerId(ptr), e.touchX(ptr), e.touchY(ptr), now)
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    gestures.move(e.getPointerId(i), e.touchX(i), e.touchY(i), now)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                gestures.up(e.getPointerId(ptr), e.touchX(ptr), e.touchY(ptr), now)
            MotionEvent.ACTION_CANCEL -> gestures.cancel()
        }
        return true
    }

    /**
     * Subtracts the letterbox offset and divides by scale. With a 2400×1080 view and an 800×600
     * game, s = min(3, 1.8) = 1.8 and left = (2400 − 1440) / 2 = 480, so a touch at x = 1200 maps
     * to (1200 − 480) / 1.8 = 400. Until the first frame, left = 0 and scale = 1.
     */
    private fun MotionEvent.touchX(i: Int) = (getX(i) - left) / scale

    private fun MotionEvent.touchY(i: Int) = (getY(i) - top) / scale

    /**
     * Every callback runs on the GL thread; the touch-mapping fields it writes are volatile for
     * the UI thread.
     */
    private inner class Renderer : GLSurfaceView.Renderer {
        /**
         * Four vertices of x, y, u, v floats make 16 floats; GL needs a direct buffer in native
         * order.
         */
        private val quad: FloatBuffer = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        private var program = 0
        private var texture = 0
        private var map: MappedByteBuffer? = null
        private var pixels = 0            // byte offset of the pixel data in the mapping
        private var fbWidth = 0
        private var fbHeight = 0
        private var viewW = 1
        private var viewH = 1

        /**
         * The fragment shader swaps red and blue and forces alpha to 1, so alpha bytes in the file
         * never show.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            program = link(
                "attribute vec2 p; attribute vec2 t; varying vec2 v; void main(){ v=t; gl_Position=vec4(p,0.,1.); }",
                "precision mediump float; varying vec2 v; uniform sampler2D s; void main(){ gl_FragColor=vec4(texture2D(s,v).bgr,1.); }",
            )
            val tex = IntArray(1)
            GLES20.glGenTextures(1, tex, 0)
            texture = tex[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            for ((name, value) in listOf(
                GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR,
                GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR,
                GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
                GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE,
            )) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, name, value)
            map = null   // re-map and reallocate the texture for the new context
            fbWidth = 0
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            viewW = width; viewH = height
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

            // If the file cannot be mapped yet, a black frame is drawn and the mapping is retried
            // on the next tick.
            val mapped = map ?: open() ?: return

            // sample only the game's own rect — the canvas has slack around small games
            val w = input.gameWidth.coerceAtMost(fbWidth)
            val h = input.gameHeight.coerceAtMost(fbHeight)

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            // glTexSubImage2D reads from the buffer's position. Rows are contiguous because open
            // checks stride == fbWidth * 4, so h full-width rows are uploaded.
            mapped.position(pixels)
            GLES20.glTexSubImage2D(
                GLES20.GL_TEXTURE_2D, 0, 0, 0, fbWidth, h,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mapped,
            )

            // letterbox: scale game rect to fit, centered
            val s = minOf(viewW.toFloat() / w, viewH.toFloat() / h)
            val dw = w * s; val dh = h * s
            // published for touch mapping, in on-screen pixels
            left = (viewW - dw) / 2f; top = (viewH - dh) / 2f; scale = s
            // NDC spans 2 units across viewW pixels, so ±dw/viewW are the quad's edges. With dw =
            // 1440 and viewW = 2400, the quad spans −0.6 to 0.6.
            val x = -dw / viewW; val y = dh / viewH
            // The texture has the framebuffer's size, so these crop sampling to the game rect. For
            // example, w = 800 and fbWidth = 1024 give tw ≈ 0.78.
            val tw = w.toFloat() / fbWidth; val th = h.toFloat() / fbHeight

            quad.clear()
            // Strip order is top-left, top-right, bottom-left, bottom-right. v = 0 sits at the
            // top, so the file's first row is drawn uppermost.
            quad.put(floatArrayOf(
                x, y, 0f, 0f,   -x, y, tw, 0f,
                x, -y, 0f, th, -x, -y, tw, th,
            )).position(0)
            GLES20.glUseProgram(program)
            val ap = GLES20.glGetAttribLocation(program, "p")
            val at = GLES20.glGetAttribLocation(program, "t")
            // A stride of 16 bytes covers one whole vertex; position 2 skips x, y to reach u, v.
            quad.position(0); GLES20.glVertexAttribPointer(ap, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(ap)
            quad.position(2); GLES20.glVertexAttribPointer(at, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(at)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }

        /**
         * Header fields are read big-endian at fixed offsets. A null return leaves map unset, so
         * onDrawFrame calls this again next frame. The mapping stays valid after the file is
         * closed, with its size fixed at the length seen now.
         */
        private fun open(): MappedByteBuffer? {
            if (framebuffer.length() < 100) return null
            val mapped = RandomAccessFile(framebuffer, "r").use { raf ->
                raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
            }
            mapped.order(ByteOrder.BIG_ENDIAN)
            val offset = mapped.getInt(0)
            fbWidth = mapped.getInt(16); fbHeight = mapped.getInt(20)
            val stride = mapped.getInt(48); val colors = mapped.getInt(76)
            if (stride != fbWidth * 4) return null
            // Pixel data starts offset bytes in, plus 12 bytes for each colormap entry.
            pixels = offset + colors * 12

            // (re)allocate the texture at framebuffer size; subdata uploads only the game's rows
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            // Passing null data only allocates storage; onDrawFrame fills it row by row.
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fbWidth, fbHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
            )
            map = mapped
            return mapped
        }

        /**
         * Binding p to 0 and t to 1 before glLinkProgram is what makes those locations take
         * effect.
         */
        private fun link(vs: String, fs: String): Int {
            fun compile(type: Int, src: String): Int =
                GLES20.glCreateShader(type).also {
                    GLES20.glShaderSource(it, src); GLES20.glCompileShader(it)
                }
            return GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, compile(GLES20.GL_VERTEX_SHADER, vs))
                GLES20.glAttachShader(it, compile(GLES20.GL_FRAGMENT_SHADER, fs))
                GLES20.glBindAttribLocation(it, 0, "p")
                GLES20.glBindAttribLocation(it, 1, "t")
                GLES20.glLinkProgram(it)
            }
        }
    }
}
