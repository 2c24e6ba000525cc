package com.lanbevio.empireearth

import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * Owns the processes for one launch: an Xvfb display and the game itself,
 * both running under PRoot.
 */
class Session(private val dirs: Dirs) {

    private var xvfb: Process? = null
    private var game: Process? = null

    val running get() = game?.isAlive == true

    @Volatile var exitCode: Int? = null
        private set

    /**
     * A single proot invocation, ending in the given command. With [fakeRoot]
     * the guest runs as fake uid 0.
     */
    private fun proot(fakeRoot: Boolean, workdir: String, vararg command: String): ProcessBuilder {
        val cmd = mutableListOf(
            File(dirs.nativeLibs, "libproot.so").path,
            "--kill-on-exit",
        )
        if (fakeRoot) cmd += "-0"
        cmd += listOf(
            "-r", dirs.rootfs.path,
            "-b", "/dev", "-b", "/proc", "-b", "/sys", "-b",
            "${dirs.ee.path}:/ee",
            "-b", "${dirs.tmp.path}:/tmp",
            "-w", workdir,
        )
        cmd += command
        return ProcessBuilder(cmd).apply {
            environment().apply {
                clear()
                putAll(mapOf(
                    "PROOT_LOADER" to File(dirs.nativeLibs, "libproot-loader.so").path,
                    "PROOT_TMP_DIR" to dirs.prootTmp.path,
                    "PATH" to "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
                    "HOME" to "/ee/home",
                    "TMPDIR" to "/tmp",
                    "LANG" to "C.UTF-8",
                    "DISPLAY" to ":${DISPLAY}",
                    "XDG_RUNTIME_DIR" to "/tmp",
                    "XDG_CACHE_HOME" to "/ee/home/.cache",
                    "FONTCONFIG_PATH" to "/etc/fonts",
                    "GALLIUM_DRIVER" to "llvmpipe",
                    "LIBGL_DRIVERS_PATH" to "",
                    // no Vulkan drivers at all
                    "VK_DRIVER_FILES" to "/dev/null",
                    "VK_ICD_FILENAMES" to "/dev/null",
                    "BOX64_LOG" to "0",
                    "BOX64_LD_LIBRARY_PATH" to "",
                    "" to "1",
                    // faithful emulation
                    "BOX64_DYNAREC_FASTROUND" to "0",
                    "BOX64_DYNAREC_FASTNAN" to "0",
                    "" to "0",
                    "WINEPREFIX" to "/ee/prefix",
                    "WINEDEBUG" to "-all,err+all",
                    "WINEDLLOVERRIDES" to "ddraw,wined3d=b;winemenubuilder.exe,mscoree,mshtml,iexplore.exe=d",
                ))
            }
        }
    }

    /**
     * Bring up the display and then the game. Returns once the game process
     * has been spawned; watch [running] from here on.
     */
    fun start() {
        stopAll()
        for (d in listOf(dirs.frames, dirs.home, dirs.logs, dirs.prootTmp,
            File(dirs.tmp, ".X11-unix"))) d.mkdirs()
        Os.chmod(File(dirs.tmp, ".X11-unix").path, "1777".toInt(8))
        // socket and lock left over from an earlier display
        dirs.xSocket.delete()
        File(dirs.tmp, ".X$DISPLAY-lock").delete()

        musicOff()

        xvfb = proot(true, "/", "/usr/bin/Xvfb", ":$DISPLAY",
            "-screen", "0", "${WIDTH}x${HEIGHT}x24", "-nolisten", "tcp",
            "-nolock", "-fp", "built-ins", "-fbdir", "/ee/fb")
            .redirectErrorStream(true)
            .redirectOutput(File(dirs.logs, "xvfb.log"))
            .start()

        val deadline = System.currentTimeMillis() + 60_000
        while (!dirs.xSocket.exists()) {
            if (!xvfb!!.isAlive) error("the display did not start; see ${dirs.logs}")
            if (System.currentTimeMillis() >= deadline) error("the display did not start in time")
            Thread.sleep(100)
        }

        exitCode = null
        game = proot(false, "/ee/prefix/drive_c/Empire Earth", "/opt/ee/run-box64", "/opt/wine/bin/wine", "explorer",
                "/desktop=EE,${WIDTH}x$HEIGHT", "C:\\Empire Earth\\Empire Earth.exe")
            .redirectErrorStream(true)
            .redirectOutput(File(dirs.logs, "game.log"))
            .start()
    }

    /** Block until the game exits, then tear everything down. Run off the main thread. */
    fun waitForExit(): Int {
        val code = game?.waitFor() ?: -1
        exitCode = code
        stopAll()
        return code
    }

    /** Switch the game's music off in the prefix's registry. */
    private fun musicOff() {
        val user = File(dirs.prefix, "user.reg")
        val reg = user.readText(Charsets.ISO_8859_1)
        val bare = reg.replace(
            "\"Music Enabled\"=dword:00000001",
            "\"Music Enabled\"=dword:00000000",
        )
        if (bare != reg) user.writeText(bare, Charsets.ISO_8859_1)
    }

    fun stopAll() {
        // Every other process of our uid goes: TERM first, KILL only the leftovers.
        val me = Os.getpid()
        val myUid = Os.getuid()
        repeat(2) { round ->
            File("/proc").listFiles { f -> f.name.all(Char::isDigit) }?.forEach { pid ->
                val pidNum = pid.name.toInt()
                if (pidNum == me) return@forEach
                // only processes running as our own uid
                val uid = runCatching {
                    File(pid, "status").readLines()
                        .first { it.startsWith("Uid:") }
                        .split(Regex("\\s+"))[1].toInt()
                }.getOrNull()
                if (uid != myUid) return@forEach
                runCatching { Os.kill(pidNum, if (round == 0) OsConstants.SIGTERM else OsConstants.SIGKILL) }
            }
            if (round == 0) Thread.sleep(800)
        }
        xvfb = null; game = null
    }

    companion object {
        const val DISPLAY = 94
        const val WIDTH = 1024
        const val HEIGHT = 768
    }
}
