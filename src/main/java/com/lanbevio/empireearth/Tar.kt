/*
 * Streams a tar archive into a destination directory, reading 512-byte headers and dispatching on
 * each header's type byte. GNU long-name ('L', 'K') and pax ('x') headers only set local state
 * that the next real entry uses, and that state is then cleared. Names that are absolute or
 * contain ".." are rejected, and written paths are canonicalized and checked against the
 * destination. Symlink creation goes through the caller's Links callback, and progress gets the
 * running offset after each header and its padded data.
 */
package com.lanbevio.empireearth

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Just enough of a tar reader for our rootfs: regular files, directories,
 * symlinks and hardlinks, GNU long names and pax attributes.
 */
object Tar {

    /**
     * @param progress called with the tar bytes consumed so far
     * @return entries extracted
     */
    fun extract(
        input: InputStream,
        dest: File,
        links: Links,
        progress: (Long) -> Unit = {},
    ): Int {
        // Canonical form so that within() compares resolved paths against a resolved root.
        val root = dest.canonicalFile
        val block = ByteArray(512)
        var offset = 0L
        var overrides = mapOf<String, String>()
        var nameOverride: String? = null
        var linkOverride: String? = null
        var entries = 0

        while (readFully(input, block)) {
            offset += 512
            // The first all-zero block stops extraction; the standard's second zero block is never
            // read.
            if (block.all { it == 0.toByte() }) break // end marker

            fun field(at: Int, len: Int): String {
                var n = 0
                while (n < len && block[at + n].toInt() != 0) n++
                return String(block, at, n, Charsets.UTF_8)
            }
            // Header numbers are NUL-terminated octal text, so "0000644" gives 420.
            fun octal(at: Int, len: Int): Long {
                // base-256 (binary) encoding for big values:
                // bit 7 set on the first byte means the whole field is a binary
                if (block[at].toInt() and 0x80 != 0) {
                    // The loop starts after the flag byte, so the remaining bits of the first byte
                    // are not used.
                    var value = 0L
                    for (i in at + 1 until at + len) value = value shl 8 or (block[i].toLong() and 0xff)
                    return value
                }

                val text = field(at, len).trim()
                return if (text.isEmpty()) 0L else text.toLong(8)
            }

            // A pax "size" attribute wins over the 12-byte header field.
            val size = overrides["size"]?.toLong() ?: octal(124, 12)
            val type = block[156].toInt().toChar()
            val name = overrides["path"] ?: nameOverride
                ?: joinName(field(345, 155), field(0, 100))
            val link = overrides["linkpath"] ?: linkOverride ?: field(157, 100)
            val mode = octal(100, 8).toInt()

            when (type) {
                'L' -> {
                    // Long-name data is NUL-padded, so the trailing NULs are trimmed off.
                    nameOverride = readBytes(input, size).toString(Charsets.UTF_8).trimEnd('\u0000')
                    skip(input, padded(size) - size)
                }
                'K' -> {
                    linkOverride = readBytes(input, size).toString(Charsets.UTF_8).trimEnd('\u0000')
                    skip(input, padded(size) - size)
                }
                'x', 'g' -> {
                    val attrs = readBytes(input, size)
                    // Global 'g' attributes are read and discarded, and only per-entry 'x'
                    // attributes are applied.
                    if (type == 'x') overrides = parsePax(attrs)
                    skip(input, padded(size) - size)
                }
                else -> {
                    // pax attributes and long names apply to the entry that follows only
                    overrides = emptyMap()
                    // This textual check runs before any canonical check, so "a/../b" is refused
                    // even though it would stay inside root.
                    if (name.startsWith("/") || name.split('/').any { it == ".." })
                        throw IOException("entry outside destination: $name")
                    val target = File(root, name.trimEnd('/'))
                    when (type) {
                        '5' -> {
                            within(root, target)
                            // Directories are always made executable for everyone so that they can
                            // be entered.
                            target.mkdirs().also { target.setExecutable(true, false) }
                        }
                        '1' -> {
                            within(root, target.parentFile)
                            target.parentFile.mkdirs()
                            within(root, target)
                            // A hardlink becomes a copy of its target's bytes, so the target must
                            // already have been extracted by an earlier entry.
                            within(root, File(root, link)).copyTo(target, overwrite = true)
                            chmod(target, mode)
                        }
                        '2' -> {
                            within(root, target.parentFile)
                            target.parentFile.mkdirs()
                            // An existing file at the path is removed first, so the symlink can be
                            // created.
                            target.delete()
                            links.symlink(link, target)
                        }
                        '0', '\u0000', '7' -> {
                            within(root, target.parentFile)
                            target.parentFile.mkdirs()
                            within(root, target)
                            target.outputStream().buffered(64 * 1024).use { out ->
                                copy(input, out, size)
                            }
                            chmod(target, mode)
                        }
                        else -> skip(input, size) // devices, fifos, sockets: not ours
                    }
                    skip(input, padded(size) - size)
                    nameOverride = null; linkOverride = null
                    entries++
                }
            }
            // A 1000-byte entry adds padded(1000) = 1024 here on top of its 512-byte header.
            offset += padded(size)
            progress(offset)
        }
        return entries
    }

    /**
     * Rounds up to whole blocks: 0 gives 0, 1 gives 512, 513 gives 1024.
     */
    private fun padded(size: Long) = (size + 511) / 512 * 512

    /** [f] itself if, with links resolved, it stays under [root]. */
    private fun within(root: File, f: File): File {
        val c = f.canonicalFile
        // The trailing separator stops a sibling such as "rootfs2" from passing as part of
        // "rootfs".
        if (c != root && !c.path.startsWith(root.path.trimEnd(File.separatorChar) + File.separator))
            throw IOException("entry outside destination: $f")
        return f
    }

    private fun chmod(f: File, mode: Int) {
        // If any execute bit is set (mode & 0o111), the file becomes executable for everyone;
        // otherwise it is left as created.
        if (mode and 0b111_111_111 and 0b001_001_001 != 0) f.setExecutable(true, false)
    }

    private fun joinName(prefix: String, name: String) =
        if (prefix.isNotEmpty()) "$prefix/$name" else name

    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var got = 0
        while (got < buf.size) {
            val n = input.read(buf, got, buf.size - got)
            // End of stream is clean only on a block boundary; running out partway through a block
            // is an error.
            if (n < 0) if (got == 0) return false else throw IOException("truncated tar")
            got += n
        }
        return true
    }

    private fun readBytes(input: InputStream, size: Long): ByteArray {
        val b = ByteArray(size.toInt())
        // readFully returns false only when nothing was read, so a zero size returns an empty
        // array.
        if (!readFully(input, b) && size > 0) throw IOException("truncated tar")
        return b
    }

    private fun copy(input: InputStream, out: OutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw IOException("truncated tar")
            out.write(buf, 0, n)
            left -= n
        }
    }

    private fun skip(input: InputStream, size: Long) {
        val buf = ByteArray(512)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(512L, left).toInt())
            if (n < 0) throw IOException("truncated tar")
            left -= n
        }
    }

    internal fun parsePax(data: ByteArray): Map<String, String> {
        val out = HashMap<String, String>()
        var i = 0
        while (i < data.size) {
            // "len key=value\n"
            var sp = i
            while (sp < data.size && data[sp] != ' '.code.toByte()) sp++
            if (sp >= data.size) break
            // In "30 path=a/b\n" the length 30 counts the whole record, including the digits, the
            // space and the newline.
            val len = String(data, i, sp - i, Charsets.US_ASCII).toInt()
            // The value text is the length minus the digits, the space and the trailing newline.
            val rec = String(data, sp + 1, len - (sp + 1 - i) - 1, Charsets.UTF_8)
            val eq = rec.indexOf('=')
            if (eq > 0) out[rec.substring(0, eq)] = rec.substring(eq + 1)
            i += len
        }
        return out
    }

    /**
     * Lets the caller create symlinks, with the link text passed unchanged and the path already
     * under root.
     */
    fun interface Links {
        fun symlink(target: String, link: File)
    }
}
