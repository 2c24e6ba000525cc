package com.lanbevio.empireearth.host;

import android.system.ErrnoException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host stand-in for what android.system.Os hands on to (libcore.io.Linux): Robolectric leaves
 * symlink, chmod, getpid, getuid and kill empty, and here they are real. Run only inside the PID
 * namespace of stubs/bin/java, where kill reaches nothing but this JVM's own children.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostOs extends ShadowLinux {

    @Implementation
    public void symlink(String target, String link) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (IOException e) {
            throw new ErrnoException("symlink", 17);
        }
    }

    @Implementation
    public void chmod(String path, int mode) throws ErrnoException {
        run("chmod", "chmod", Integer.toOctalString(mode), path);
    }

    @Implementation
    public int getpid() {
        return (int) ProcessHandle.current().pid();
    }

    @Implementation
    public int getuid() {
        return (int) new com.sun.security.auth.module.UnixSystem().getUid();
    }

    @Implementation
    public void kill(int pid, int signal) throws ErrnoException {
        run("kill", "kill", "-" + signal, Integer.toString(pid));
    }

    private static void run(String call, String... command) throws ErrnoException {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new ErrnoException(call, 1);
        } catch (IOException | InterruptedException e) {
            throw new ErrnoException(call, 5);
        }
    }
}
