/*
 * Owns a listening socket on a free port and the connection threads that serve camera objects over
 * HTTP, and runs camera work for them through runAndWait. The clients and threads fields are
 * synchronized lists that ClientConnection fills and shutdown drains.
 */
package eu.chainfire.libdslr;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A camera stream extractor/server
 * 
 * Call shutdown() when this class is not used anymore to free its
 * sockets and threads.
 */
public final class StreamServer {
    final private AcceptThread acceptThread;
    final DslrController camera;
    final ServerSocket serverSocket;
    final List clients;
    final List threads;
    
    public StreamServer(DslrController c) {
        clients = Collections.synchronizedList(new ArrayList());
        threads = Collections.synchronizedList(new ArrayList());
        camera = c;

        ServerSocket ss = null;
        try {
            // Port 0 lets the system pick a free port; if creation fails, serverSocket stays null.
            ss = new ServerSocket(0);
        } catch (Exception e) {
            PtpDeviceFinder.logException(e);
        }
        serverSocket = ss;
        
        acceptThread = new AcceptThread(this);
        acceptThread.start();
    }
    
    static Object runAndWait(BlockingTask task) {
        // post to dslr controller and wait for finish
        task.camera.post(task);
        try {
            while (true) {
                synchronized (task) {
                    if (task.done) break;
                    // Polls with 1 ms waits under the task lock. An interrupt ends the wait and
                    // returns whatever result holds, which may be null.
                    task.wait(1);
                }
            }
        } catch (InterruptedException e) {
            PtpDeviceFinder.logException(e);
        }
        
        synchronized (task) {
            return task.result;
        }
    }
    
    static void logMessage(String m) {
        // Example: from thread 12, "shutdown" is logged as "[MXSTREAMER][12] shutdown", while a
        // message starting with "[" gets no space.
        PtpDeviceFinder.log("[MXSTREAMER][" + String.valueOf(Thread.currentThread().getId()) + "]" + (m.startsWith("[") ? "" : " ") + m);
    }
    
    public final void shutdown() {
        try {
            // Closing the socket first makes the blocked accept() throw, so the accept thread can
            // exit before the join.
            serverSocket.close();
        } catch (Exception e) {
            
        }
        
        acceptThread.interrupt();
        try {
            acceptThread.join();
        } catch (InterruptedException e) { }

        try {
            while (true) {
                // Each of these loops ends when get(0) throws on the emptied list and the outer
                // catch absorbs it. Closing the sockets lets blocked client reads and writes fail.
                Socket s = (Socket)clients.get(0);
                if (s == null) break;
                clients.remove(s);
                try {
                    s.close();
                } catch (Exception e) { }
            }
        } catch (Exception e) { }

        try {
            while (true) {
                Thread t = (Thread)threads.get(0);
                if (t == null) break;
                threads.remove(t);
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) { }
            }
        } catch (Exception e) { }
        
        logMessage("shutdown");
    }
}
