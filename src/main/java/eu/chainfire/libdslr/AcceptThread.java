/*
 * Accepts connections on the stream server's socket and starts one ClientConnection thread for
 * each accepted socket.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.net.Socket;

final class AcceptThread extends Thread {
    final StreamServer server;

    AcceptThread(StreamServer s) {
        server = s;
    }
    
    @Override
    public final void run() {
        try {
            StreamServer.logMessage("Server created on port " + String.valueOf(server.serverSocket.getLocalPort()));
            while (!isInterrupted()) {
                // accept() does not react to interrupt(); this loop ends when shutdown closes the
                // server socket, which makes accept() throw into the catch below.
                Socket socket = server.serverSocket.accept();
                StreamServer.logMessage("Accepted connection");
                (new ClientConnection(server, socket)).start();
            }
        } catch (IOException e) {
            PtpDeviceFinder.logException(e);
        }
    }
}
