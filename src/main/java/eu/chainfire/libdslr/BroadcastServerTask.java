/*
 * Runs a UDP discovery responder on the server's broadcast socket. It sends a goodbye and then a
 * hello through the server. It then loops: it receives a datagram, decodes it as ASCII and splits
 * it into CRLF-terminated lines. It keeps the first line containing "DSLRCONTROLLER/" and the
 * first line starting with "STATUS:". When the server is not connected and the status line
 * contains "SEARCH", it waits one second and has the server send a hello back to the sender.
 * Per-packet exceptions are swallowed so the loop continues, and a final goodbye is sent once the
 * socket is gone, closed or marked as stopping.
 */
package eu.chainfire.libdslr;

import java.net.DatagramPacket;

/**
 * Provides a runnable which serves W-LAN broadcast discovery
 */
final class BroadcastServerTask implements Runnable {
    final PtpIpServer server;

    BroadcastServerTask(PtpIpServer server) {
        this.server = server;
    }

    @Override
    public final void run() {
        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log("[BROADSERV] Thread start");
        }

        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log("[BROADSERV] Saying hello");
        }

        server.sayBroadcastGoodbye();
        server.sayBroadcastHello();

        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        do {
            // The exit conditions are tested only between receives, so a receive that is blocked
            // must return or throw before the loop can notice a stop request.
            if ((server.broadcastSocket == null) || (server.broadcastSocket.isClosed()) || (server.broadcastStopping)) {
                break;
            }

            try {
                // setData resets the packet's length to the full 512-byte buffer; without it, each
                // receive would be capped at the size of the previous datagram.
                packet.setData(buffer);
                server.broadcastSocket.receive(packet);

                if (PtpDeviceFinder.DEBUG) {
                    PtpDeviceFinder.log("[BROADSERV] Packet received");
                }

                // Only the received length is decoded, and a datagram longer than 512 bytes
                // arrives cut short.
                StringBuilder stringBuilder = new StringBuilder(new String(packet.getData(), 0,
                        packet.getLength(), "US-ASCII"));

                String lineBuffer;
                String sr = null;
                String stLine = null;

                // Each pass removes text up to and including the next CRLF. For example,
                // "A\r\nSTATUS:SEARCH\r\nX" yields "A" and then "STATUS:SEARCH", and the trailing
                // "X" without a CRLF is never examined.
                do {
                    lineBuffer = null;
                    if ((stringBuilder != null) && (stringBuilder.toString().contains("\r\n"))) {
                        lineBuffer = stringBuilder.toString()
                                .substring(0,
                                        stringBuilder.toString().indexOf("\r\n"));

                        stringBuilder.delete(
                                0,
                                stringBuilder.toString().indexOf("\r\n")
                                        + 2);

                        if ((stLine == null) && (lineBuffer.contains("DSLRCONTROLLER/"))) {
                            stLine = lineBuffer;
                        }

                        if ((sr == null) && (lineBuffer.startsWith("STATUS:"))) {
                            sr = lineBuffer;
                        }
                    }

                } while (lineBuffer != null);

                // A reply is sent only if the server is not connected, both lines were found and
                // the status line contains "SEARCH"; any other packet goes straight back to
                // receive.
                if (!(!server.isConnected() && stLine != null && sr != null && sr
                        .contains("SEARCH"))) {
                    continue;
                }

                try {
                    // Waits one second before replying; an interrupt only cuts the wait short.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    // Do nothing
                }

                try {
                    // The reply goes to the sender's own address and port, and a failure there
                    // does not end the loop.
                    server.sendHello(
                            packet.getAddress(), packet.getPort());
                } catch (Exception e) {
                    // Do nothing
                }
            } catch (Exception e) {
                // Do nothing
            }
        } while (true);

        server.sayBroadcastGoodbye();
        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log("[BROADSERV] Thread exit");
        }
    }
}
