package com.lanbevio.empireearth

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Just enough of the X11 protocol, over the display's Unix socket, for the game's input:
 * connection setup, the first screen, XTEST's FakeInput and the geometry of the top-level windows.
 * Any failure throws; the caller closes and reconnects.
 */
class XClient(private val socketPath: String) {

    private var socket: LocalSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var root = 0
    private var xtest = 0       // XTEST's major opcode
    private var sequence = 0    // of the last request sent

    val connected get() = socket != null
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set

    /** Setup without authorisation: the display listens on its socket alone and keeps no auth file. */
    fun connect() {
        close()
        val s = LocalSocket()
        socket = s
        try {
            s.connect(LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM))
            input = s.inputStream
            output = s.outputStream
            send(request(12) { put('l'.code.toByte()).put(0).putShort(11).putShort(0) })
            val head = le(read(8))
            val body = le(read((head.getShort(6).toInt() and 0xffff) * 4))
            if (head.get(0).toInt() != 1) {
                val reason = ByteArray(head.get(1).toInt() and 0xff).also { body.get(it) }
                throw IOException("X refused the connection: ${String(reason)}")
            }
            val vendor = body.getShort(16).toInt() and 0xffff
            val formats = body.get(21).toInt() and 0xff
            val screen = 32 + (vendor + 3) / 4 * 4 + formats * 8
            root = body.getInt(screen)
            screenWidth = body.getShort(screen + 20).toInt() and 0xffff
            screenHeight = body.getShort(screen + 22).toInt() and 0xffff
            sequence = 0

            // QueryExtension("XTEST")
            val name = "XTEST".toByteArray()
            val size = 8 + (name.size + 3) / 4 * 4
            val found = call(request(size) {
                put(98).put(0).putShort((size / 4).toShort()).putShort(name.size.toShort()).putShort(0).put(name)
            })
            if (found.get(8).toInt() == 0) throw IOException("the display has no XTEST")
            xtest = found.get(9).toInt() and 0xff
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    fun close() {
        runCatching { socket?.close() }
        socket = null; input = null; output = null
    }

    /** Key press or release, with an X keycode. */
    fun key(code: Int, down: Boolean) = fake(if (down) 2 else 3, code, 0, 0, 0)

    /** Button press or release; 4 and 5 are the wheel. */
    fun button(n: Int, down: Boolean) = fake(if (down) 4 else 5, n, 0, 0, 0)

    fun moveTo(x: Int, y: Int) = fake(6, 0, root, x, y)

    fun moveBy(dx: Int, dy: Int) = fake(6, 1, 0, dx, dy)

    /** A round trip: returns once the display has handled every request; throws on an X error. */
    fun sync() {
        call(request(4) { put(43).put(0).putShort(1) })    // GetInputFocus
    }

    /**
     * The size of the topmost mapped window at the screen's top-left corner (the game's desktop),
     * or the screen's size while there is none.
     */
    fun gameSize(): Pair<Int, Int> {
        val tree = call(request(8) { put(15).put(0).putShort(2).putInt(root) })     // QueryTree
        val count = tree.getShort(16).toInt() and 0xffff
        for (i in count - 1 downTo 0) {
            val window = tree.getInt(32 + 4 * i)
            val attributes = call(request(8) { put(3).put(0).putShort(2).putInt(window) })
            if (attributes.get(26).toInt() != 2) continue          // not viewable
            val geometry = call(request(8) { put(14).put(0).putShort(2).putInt(window) })
            if (geometry.getShort(12).toInt() == 0 && geometry.getShort(14).toInt() == 0)
                return (geometry.getShort(16).toInt() and 0xffff) to (geometry.getShort(18).toInt() and 0xffff)
        }
        return screenWidth to screenHeight
    }

    /** XTEST FakeInput: an event of [type] with [detail], at (x, y) on [window] for motions. */
    private fun fake(type: Int, detail: Int, window: Int, x: Int, y: Int) {
        send(request(36) {
            put(xtest.toByte()).put(2).putShort(9)
            put(type.toByte()).put(detail.toByte()).putShort(0).putInt(0).putInt(window)
            putLong(0).putShort(x.toShort()).putShort(y.toShort())
        })
    }

    private fun request(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteArray(size).also { le(it).fill() }

    private fun send(bytes: ByteArray) {
        val out = output ?: throw IOException("not connected")
        out.write(bytes); out.flush()
        sequence = (sequence + 1) and 0xffff
    }

    /** Sends a request and reads up to its reply: events are passed over, an error throws. */
    private fun call(bytes: ByteArray): ByteBuffer {
        send(bytes)
        while (true) {
            val head = le(read(32))
            when (head.get(0).toInt()) {
                0 -> throw IOException("X error ${head.get(1)} for request ${head.get(10)}")
                1 -> {
                    val more = read(head.getInt(4) * 4)
                    if ((head.getShort(2).toInt() and 0xffff) == sequence)
                        return le(head.array() + more)
                }
            }
        }
    }

    private fun read(n: Int): ByteArray {
        val from = input ?: throw IOException("not connected")
        val b = ByteArray(n)
        var got = 0
        while (got < n) {
            val r = from.read(b, got, n - got)
            if (r < 0) throw IOException("the display closed the connection")
            got += r
        }
        return b
    }

    private fun le(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
}
