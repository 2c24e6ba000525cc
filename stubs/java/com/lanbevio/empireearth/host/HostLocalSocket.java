package com.lanbevio.empireearth.host;

import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for android.net.LocalSocketImpl, whose Robolectric version never connects
 * ("socket not created"): a client socket in the FILESYSTEM namespace through the JDK's
 * Unix-domain SocketChannel.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class HostLocalSocket {
    private SocketChannel channel;

    @Implementation
    public void create(int sockType) {}

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        // Only FILESYSTEM addresses connect in this stub, and the timeout is ignored; Android's
        // LocalSocketImpl also reaches ABSTRACT and RESERVED names.
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM)
            throw new IOException("only FILESYSTEM sockets here");
        channel = SocketChannel.open(UnixDomainSocketAddress.of(address.getName()));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(open());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(open());
    }

    @Implementation
    public void close() throws IOException {
        if (channel != null) channel.close();
    }

    private SocketChannel open() throws IOException {
        if (channel == null || !channel.isOpen()) throw new IOException("socket not created");
        return channel;
    }
}
