package com.lanbevio.empireearth

import android.content.Context
import java.io.File

/** Where the engine lives. */
class Dirs(context: Context) {
    val files: File = context.filesDir
    val nativeLibs: File = File(context.applicationInfo.nativeLibraryDir)

    val rootfs: File = File(files, "rootfs")
    val ee: File = File(files, "ee")
    val prefix: File = File(ee, "prefix")
    val frames: File = File(ee, "fb")
    val home: File = File(ee, "home")
    val logs: File = File(ee, "logs")
    val tmp: File = File(files, "x")
    /**
     * Only parts and markers are created on construction.
     */
    val parts: File = File(context.cacheDir, "parts").also { it.mkdirs() }

    // Temporary directory for proot, kept in the app's cache dir.
    val prootTmp: File = File(context.cacheDir, "proot")

    val xSocket: File = File(tmp, ".X11-unix/X${Session.DISPLAY}")  // X display socket
    val framebuffer: File = File(frames, "Xvfb_screen0")  // Xvfb screen file
    private val markers: File = File(files, "installed").also { it.mkdirs() }

    // One marker per install step, containing its sha.
    fun installed(id: String): String? = File(markers, id).takeIf { it.exists() }?.readText()
    /**
     * Overwrites any earlier sha; markers was created at construction, so its parent exists.
     */
    fun markInstalled(id: String, sha: String) = File(markers, id).writeText(sha)

    /**
     * Ready needs all three markers present; stored sha values are not compared.
     */
    val ready: Boolean get() = listOf("runtime", "prefix", "game").all { installed(it) != null }
}
