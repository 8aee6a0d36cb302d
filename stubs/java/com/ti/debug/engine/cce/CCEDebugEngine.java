// Stand-in for the debug engine, which is not rebuilt: its websocket interface is only a loopback
// server socket on a free port, opened at the first call, that nothing is served on.
package com.ti.debug.engine.cce;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class CCEDebugEngine {
    private static final CCEDebugEngine engine = new CCEDebugEngine();

    public static CCEDebugEngine instance() {
        return engine;
    }

    public synchronized int startWebsocketInterface() {
        if (null == serverSocket) {
            try {
                serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return serverSocket.getLocalPort();
    }

    private ServerSocket serverSocket;
}
