/*
 * Opens a TCP socket to host:port, retrying short connect attempts until the overall timeout in
 * milliseconds is spent, then uses that timeout as the read timeout.
 */
package eu.chainfire.libdslr;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public final class SocketConnector {
    public static Socket connect(final InetAddress host, final int port, final int timeout)
            throws SocketException {
        PtpDeviceFinder.log("[PTPSocketConnector] connect(" + host.getHostAddress() + ":" + port + ")");
        long start = SystemClock.elapsedRealtime();
        final InetSocketAddress address = new InetSocketAddress(host, port);
        Socket socket = null;
        int tries = 0;

        while (true) {
            // The loop stops only when the deadline has passed, or the clock reads earlier than
            // start, and at least two attempts have been made, so even a tiny timeout gets two
            // tries.
            if ((SystemClock.elapsedRealtime() < start)
                    || (SystemClock.elapsedRealtime() - start >= timeout)) {
                if (tries >= 2) break;
            }
            tries++;
            socket = new Socket();
            try {
                // The timeout for each attempt is the remaining budget clamped to 32..256 ms; for
                // example, with timeout 1000 and 900 ms elapsed the attempt gets 100 ms, and once
                // past the deadline it gets 32 ms.
                socket.connect(address, (int) Math.max(32, Math.min(256, timeout - (SystemClock.elapsedRealtime() - start))));
                break;
            } catch (Exception e) {
                PtpDeviceFinder.log("[PTPSocketConnector] " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            try {
                Thread.sleep(32);
            } catch (Exception ignored) {
            }
        }
        // If every attempt failed, the socket from the last attempt is returned unconnected, so
        // callers must check isConnected.
        if (socket.isConnected()) {
            socket.setSoTimeout(timeout);
        }
        return socket;
    }
}
