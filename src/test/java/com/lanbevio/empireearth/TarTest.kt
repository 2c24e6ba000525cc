/*
 * Builds tar archives by hand from 512-byte headers, feeds them to Tar.extract with a temporary
 * destination folder, and checks the returned entry count, file contents, executable bits, long
 * names and the symlink callback, then that escaping paths and truncated data throw IOException.
 */
package com.lanbevio.empireearth

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class TarTest {
    val dest: File = Files.createTempDirectory("tar").toFile()
    val links = mutableListOf<Pair<String, File>>()

    /**
     * Lays out a header with the name at byte 0, the octal mode at 100, the octal size at 124, the
     * type at 156 and the link at 157, then pads the data to whole blocks; "hi" gets 510 zero
     * bytes, and 420 and 493 are modes 0644 and 0755.
     */
    fun h(name: String, type: Char, data: String = "", mode: Int = 420, link: String = ""): ByteArray {
        val b = ByteArray(512)
        fun put(at: Int, s: String) = s.toByteArray().copyInto(b, at)
        put(0, name.take(100)); put(100, "%07o".format(mode)); put(124, "%011o".format(data.length))
        b[156] = type.code.toByte(); put(157, link)
        return b + data.toByteArray() + ByteArray((512 - data.length % 512) % 512)
    }

    /**
     * The 1024 trailing zero bytes make the two empty end blocks; symlinks go to links instead of
     * the disk.
     */
    fun x(vararg e: ByteArray) =
        Tar.extract((e.reduce(ByteArray::plus) + ByteArray(1024)).inputStream(), dest, { t, l -> links += t to l })

    @Test fun entries() {
        val long = "l/" + "n".repeat(120)
        // Seven comes from nine headers minus the L and x ones, which only rename the next entry;
        // the pax record "17 path=pax/name\n" is 17 bytes long, counting its own length field.
        assertEquals(7, x(h("d/", '5'), h("d/run", '0', "hi", 493), h("d/plain", '0', "p"),
            h("././@LongLink", 'L', long), h("cut", '0', "L"),
            h("pax", 'x', "17 path=pax/name\n"), h("ignored", '0', "P"),
            h("hard", '1', mode = 493, link = "d/run"), h("sym", '2', link = "d/run")))
        val run = File(dest, "d/run")
        assertTrue(run.canExecute() && File(dest, "hard").canExecute())
        assertFalse(File(dest, "d/plain").canExecute())
        assertEquals(listOf("hi", "L", "P", "hi"), listOf(run, File(dest, long), File(dest, "pax/name"), File(dest, "hard")).map { it.readText() })
        assertEquals(listOf("d/run" to File(dest, "sym")), links)
    }

    @Test fun refused() {
        // The third case keeps the 512-byte header and only 188 of the 2000 data bytes it
        // declares.
        for (bad in listOf(h("../x", '0', "x"), h("/tmp/x", '0', "x"), h("a", '0', "y".repeat(2000)).copyOf(700)))
            assertThrows(IOException::class.java) { x(bad) }
    }

    @After fun clean() { dest.deleteRecursively() }
}
