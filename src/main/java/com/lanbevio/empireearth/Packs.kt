/*
 * Keeps a set of packs installed from a JSON manifest fetched relative to baseUrl. install keeps
 * only packs whose installed marker differs from the pack digest. For each of those it reuses or
 * downloads the parts, which are cached under their SHA-256 name. It streams the parts through
 * zstd into a tar extractor inside a staging directory, then swaps that directory in. Progress is
 * cumulative across all packs. Setting cancelled aborts the download stages with an
 * IllegalStateException.
 */
package com.lanbevio.empireearth

import android.system.Os
import com.github.luben.zstd.ZstdInputStream
import java.io.File
import java.io.IOException
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import org.json.JSONObject

/** Downloads and installs the release packs and reports install progress. */
class Packs(
    private val dirs: Dirs,
    // Manifest and part paths are resolved relative to this URL.
    private val baseUrl: String,
) {
    fun interface Listener {
        fun progress(step: String, done: Long, total: Long)
    }

    data class Part(val path: String, val bytes: Long, val sha256: String)
    data class Pack(
        val id: String, val sha256: String, val bytes: Long, val tarBytes: Long,
        val parts: List<Part>,
    )

    /**
     * Volatile so another thread can set it. It is checked before each download attempt, on every
     * read, and once after a pack's parts are ready.
     */
    @Volatile var cancelled = false

    /** Reads and validates the published pack list. */
    fun manifest(): List<Pack> {
        val json = fetch(URL(URL(baseUrl), "manifest.json"))
        return parse(String(json, Charsets.UTF_8))
    }

    /** The packs whose installed marker doesn't match their digest. */
    fun missing(packs: List<Pack>): List<Pack> =
        packs.filter { dirs.installed(it.id) != it.sha256 }

    /** Downloads and installs all missing packs; reports stage and byte progress. */
    fun install(packs: List<Pack>, listener: Listener) {
        val missing = missing(packs)
        // Each pack is counted twice, as compressed download bytes and as unpacked tar bytes. For
        // example, bytes 100 and tarBytes 300 give a total of 400: downloading reports 0 to 100
        // and installing reports 100 to 400.
        val total = missing.sumOf { it.bytes + it.tarBytes }
        var done = 0L
        for (pack in missing) {
            val cached = pack.parts.map { part ->
                val file = File(dirs.parts, part.sha256)
                // The length test runs first, so a cached file whose size differs is never hashed
                // before it is downloaded again.
                if (file.length() != part.bytes || sha256(file) != part.sha256) {
                    download(URL(URL(baseUrl), part.path), file, part) { got ->
                        listener.progress("Downloading ${title(pack.id)}", done + got, total)
                    }
                }
                // done advances by the declared part size whether the part was cached or fetched,
                // so progress lines up with total.
                done += part.bytes
                listener.progress("Downloading ${title(pack.id)}", done, total)
                file
            }
            check(!cancelled) { "cancelled" }
            val base = done
            extract(pack, cached) { got ->
                listener.progress("Installing ${title(pack.id)}", base + got, total)
            }
            done += pack.tarBytes
            // The marker is written only after the swap succeeds, so a failed install is still
            // listed by missing. Parts are deleted only after marking, so verified parts survive a
            // failure and are reused.
            dirs.markInstalled(pack.id, pack.sha256)
            cached.forEach { it.delete() }
        }
        listener.progress("Ready", total, total)
    }

    private fun extract(pack: Pack, parts: List<File>, progress: (Long) -> Unit) {
        // The archive must hold a top-level directory with this name, because the swap below
        // renames staging/name over parent/name.
        val (parent, name) = when (pack.id) {
            "runtime" -> dirs.files to "rootfs"
            "prefix" -> dirs.ee to "prefix"
            "game" -> File(dirs.prefix, "drive_c") to "Empire Earth"
            else -> throw IOException("unknown pack ${pack.id}")
        }
        val staging = File(parent, ".$name.new")
        staging.deleteRecursively()
        // Extract into a staging directory first, then swap it in.
        staging.mkdirs()
        // The parts are concatenated in manifest order into one zstd stream, so each part is a
        // byte slice of a single compressed tar.
        SequenceInputStream(Collections.enumeration(parts.map { it.inputStream().buffered(1048576) }))
            .let(::ZstdInputStream)
            .buffered(1048576)
            .use { Tar.extract(it, staging, { target, link -> Os.symlink(target, link.path) }, progress) }
        // Keep the installed game directory inside the new prefix.
        val old = File(parent, name)
        // The prefix tree contains the game directory installed by the game pack. It is moved into
        // the new prefix before the old tree is deleted, so reinstalling the prefix keeps the
        // game. The rename result is not checked.
        if (pack.id == "prefix") {
            val user = File(old, "drive_c/Empire Earth")
            if (user.exists()) user.renameTo(File(staging, "prefix/drive_c/Empire Earth"))
        }
        old.deleteRecursively()
        if (!File(staging, name).renameTo(old)) throw IOException("cannot install $name")
        staging.deleteRecursively()
    }

    /** Downloads one part, retrying up to five times on I/O errors. */
    private fun download(url: URL, dest: File, part: Part, progress: (Long) -> Unit) {
        // Waits 2, 4, 6 and 8 seconds between the five attempts and rethrows the last failure. A
        // cancellation is an IllegalStateException, not an IOException, so it is never retried.
        for (attempt in 1..5) {
            if (cancelled) error("cancelled")
            try {
                downloadOnce(url, dest, part, progress)
                return
            } catch (e: IOException) {
                if (attempt == 5) throw e
                Thread.sleep(2000L * attempt)
            }
        }
    }

    private fun downloadOnce(url: URL, dest: File, part: Part, progress: (Long) -> Unit) {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        // Reading responseCode sends the request. Any status other than 200 becomes an IOException
        // and so is retried by download.
        if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode} for $url")
        val digest = MessageDigest.getInstance("SHA-256")
        // The body goes to a .tmp file that is renamed to the digest-named file only after size
        // and hash match, so the cache never holds a partial part. progress reports bytes of this
        // part alone, and install adds its running offset.
        val tmp = File(dest.path + ".tmp")
        var done = 0L
        connection.inputStream.use { input ->
            tmp.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (cancelled) error("cancelled")
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    done += n
                    progress(done)
                }
            }
        }
        if (done != part.bytes || digest.digest().hex() != part.sha256)
            throw IOException("part ${part.sha256.take(12)} failed its check")
        tmp.renameTo(dest)
    }

    companion object {
        fun title(id: String) = when (id) {
            "runtime" -> "the runtime"
            "prefix" -> "Windows files"
            else -> "the game"
        }

        fun parse(json: String): List<Pack> {
            val root = JSONObject(json)
            // Only schema 1 is accepted. The JSONObject getters throw JSONException for any
            // missing or mistyped key.
            require(root.getInt("schema") == 1) { "unsupported manifest" }
            val array = root.getJSONArray("packs")
            return (0 until array.length()).map { i ->
                val p = array.getJSONObject(i)
                val parts = p.getJSONArray("parts")
                Pack(
                    p.getString("id"), p.getString("sha256"), p.getLong("bytes"),
                    p.getLong("tarBytes"),
                    (0 until parts.length()).map { j ->
                        val part = parts.getJSONObject(j)
                        Part(part.getString("path"), part.getLong("bytes"), part.getString("sha256"))
                    },
                )
            }
        }

        /**
         * Reads the whole body into memory, which suits the small manifest but not the parts.
         */
        fun fetch(url: URL): ByteArray {
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode} for $url")
            return connection.inputStream.use { it.readBytes() }
        }

        fun sha256(f: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().hex()
        }

        /**
         * Writes two lowercase hex digits per byte, so the byte -1 becomes "ff", matching the
         * manifest's digest strings.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    }
}
