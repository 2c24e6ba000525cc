package com.lanbevio.empireearth

import java.io.File
import org.robolectric.RuntimeEnvironment

/** The Android host's part of a Robolectric run: what a device hands the app. */
object Host {
    /** The app's native libraries are the stand-ins in stubs/ (libproot.so). */
    fun prepare() {
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }
}
