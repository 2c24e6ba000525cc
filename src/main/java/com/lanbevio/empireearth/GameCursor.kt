package com.lanbevio.empireearth

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Steers Empire Earth's cursor by writing the position the game itself tracks.
 *
 * The two floats live in an object reached through a pointer in the game's
 * memory; the pointer is followed again on every read and write.
 */
class GameCursor {
    /** The game process's mem file while we hold it. */
    private var mem: RandomAccessFile? = null
    private var pid: Int = 0

    val attached get() = mem != null

    /** Find the game's cursor object and hold open what we need to write it. */
    fun attach(): Boolean {
        // Drops any held handle first, so re-attaching never leaks one.
        detach()
        // Only numeric /proc entries are processes; an unlistable /proc gives false.
        for (p in File("/proc").listFiles { f -> f.name.all(Char::isDigit) } ?: return false) {
            // Processes whose maps can't be read are passed over.
            val maps = runCatching { File(p, "maps").readText() }.getOrNull() ?: continue
            if ("/Empire Earth.exe" !in maps) continue
            val f = runCatching { RandomAccessFile(File(p, "mem"), "rw") }.getOrNull() ?: continue
            // Sanity-check the pointer before holding on to this process.
            val obj = runCatching {
                // The pointer is 32-bit; masking keeps high addresses positive, e.g. 0x80000000
                // becomes 2147483648 instead of negative.
                f.seek(POINTER); readInt(f).toLong() and 0xFFFFFFFFL
            }.getOrDefault(0L)
            // A null, unreadable (defaulted to 0) or out-of-range pointer skips this process.
            if (obj in 0x10000L..0x7FFF0000L) {
                mem = f; pid = p.name.toInt()
                return true
            }
            f.close()
        }
        return false
    }

    fun detach() {
        // Clears mem even if close throws.
        runCatching { mem?.close() }
        mem = null
    }

    /** Put the game's cursor at (x, y) in game coordinates. */
    fun set(x: Float, y: Float): Boolean {
        val f = mem ?: return false
        return runCatching {
            // position() moves the file pointer, so the seek to the result must come after it.
            f.seek(position(f))
            f.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(x).putFloat(y).array())
        }.onFailure { detach() }.isSuccess
    }

    /** Where the game thinks the cursor is. */
    fun get(): Pair<Float, Float>? {
        val f = mem ?: return null
        return runCatching {
            f.seek(position(f))
            val b = ByteArray(8); f.readFully(b)
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            bb.float to bb.float
        }.onFailure { detach() }.getOrNull()
    }

    /** Chase the pointer on every access; the position follows the object. */
    private fun position(f: RandomAccessFile): Long {
        f.seek(POINTER)
        val obj = readInt(f).toLong() and 0xFFFFFFFFL
        check(obj in 0x10000L..0x7FFF0000L) { "no cursor object" }
        // The floats start 4 bytes in: object at 0x00400000 puts x at 0x00400004 and y at
        // 0x00400008.
        return obj + 4
    }

    /** Little-endian, as the game stores it. */
    private fun readInt(f: RandomAccessFile): Int {
        val b = ByteArray(4); f.readFully(b)
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).int
    }

    companion object {
        /** Address of the game's pointer to its cursor object. */
        const val POINTER = 0x9197A8L
    }
}
