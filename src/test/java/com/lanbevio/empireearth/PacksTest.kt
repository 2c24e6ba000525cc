/*
 * Each test installs real packs from a local server into a fresh data folder, then checks which
 * paths the server saw and what Dirs records as installed. Cached parts sit in dirs.parts under
 * their sha256.
 */
package com.lanbevio.empireearth

import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of Packs that install, cancel and resume rest on. */
@RunWith(RobolectricTestRunner::class)
class PacksTest {
    private lateinit var dirs: Dirs
    /**
     * Parsed once per test instance from the manifest that the build writes to target/packs.
     */
    private val manifest = Packs.parse(File(Host.packs, "manifest.json").readText())
    private fun pack(id: String) = manifest.single { it.id == id }
    private val log = CopyOnWriteArrayList<String>()

    @Before fun prepare() { Host.prepare(); dirs = Dirs(RuntimeEnvironment.getApplication()) }

    @Test fun failedPartIsRetried() {
        val (server, url) = Host.serve(Host.packs) { log += it }
        val part = File(Host.packs, "prefix.tar.zst.00").readBytes()
        // HttpServer picks the longest matching context, so this one takes the part away from the
        // "/" handler: the first request gets a 500, the next gets the real bytes.
        server.createContext("/prefix.tar.zst.00") { x ->
            log += "prefix"
            if (log.count { it == "prefix" } == 1) x.sendResponseHeaders(500, -1)
            else { x.sendResponseHeaders(200, part.size.toLong()); x.responseBody.write(part) }
            x.close()
        }
        Packs(dirs, url).install(listOf(pack("prefix"))) { _, _, _ -> }
        assertEquals(2, log.count { it == "prefix" })
        // A finished install records the pack's manifest digest.
        assertEquals(pack("prefix").sha256, dirs.installed("prefix"))
        server.stop(0)
    }

    @Test fun cachedPartIsReusedOnlyWhenSizeAndDigestMatch() {
        // The runtime pack needs at least three parts for this test.
        val (good, badContent, badSize) = pack("runtime").parts
        File(Host.packs, good.path).copyTo(File(dirs.parts, good.sha256))
        // Zeros at the right length: the size matches, but the digest does not.
        File(dirs.parts, badContent.sha256).writeBytes(ByteArray(badContent.bytes.toInt()))
        File(Host.packs, badSize.path).copyTo(File(dirs.parts, badSize.sha256))
        // The right bytes plus one, so the size is wrong.
        File(dirs.parts, badSize.sha256).appendText("x")
        val (server, url) = Host.serve(Host.packs) { log += it }
        Packs(dirs, url).install(listOf(pack("runtime"))) { _, _, _ -> }
        // Only the two bad parts are fetched; the good cached one is reused.
        assertEquals(listOf(badContent.path, badSize.path), log.sorted())
        assertEquals(pack("runtime").sha256, dirs.installed("runtime"))
        server.stop(0)
    }

    @Test fun unknownPackIsRefused() {
        val game = pack("game")
        File(Host.packs, game.parts[0].path).copyTo(File(dirs.parts, game.parts[0].sha256))
        val e = assertThrows(IOException::class.java) {
            // Part 0 is already cached, so the failure expected here comes from the id.
            Packs(dirs, "http://127.0.0.1:9/").install(listOf(game.copy(id = "mods"))) { _, _, _ -> }
        }
        assertEquals("unknown pack mods", e.message)
        assertNull(dirs.installed("mods"))
    }

    @Test fun newPrefixKeepsTheGame() {
        val (server, url) = Host.serve(Host.packs)
        val packs = Packs(dirs, url)
        packs.install(listOf(pack("prefix"), pack("game"))) { _, _, _ -> }
        val save = File(dirs.prefix, "drive_c/Empire Earth/Users/save.sav").apply { parentFile.mkdirs(); writeText("s") }
        File(dirs.prefix, "user.reg").writeText("old")
        // A digest unlike the recorded one makes the prefix install again over a folder that
        // already holds the game.
        packs.install(listOf(pack("prefix").copy(sha256 = "0"))) { _, _, _ -> }
        // user.reg is replaced, while the game's executable and the save stay.
        assertNotEquals("old", File(dirs.prefix, "user.reg").readText())
        assertTrue(File(dirs.prefix, "drive_c/Empire Earth/Empire Earth.exe").isFile)
        assertEquals("s", save.readText())
        assertEquals("0", dirs.installed("prefix"))
        server.stop(0)
    }
}
