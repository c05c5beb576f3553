/*
 * Serves one HTTP request for a camera object over a single socket, then closes the socket. It
 * reads the request up to the blank line and takes the GET path. A path of "/" gets an empty text
 * response. Any other path is a decimal object id, and a SeekTask run on the camera thread
 * supplies that object's total size. From the Range start it writes 200 or 206 headers. It then
 * streams the object through ChunkReadTask reads of growing size until a read returns zero or less
 * or a socket write fails. The thread registers itself and its socket with the StreamServer so
 * shutdown can close and join it.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class ClientConnection extends Thread {
    final StreamServer owner;
    final private Socket socket;

    public ClientConnection(StreamServer o, Socket s) {
        owner = o;
        socket = s;
        // Registered here and removed at the end of run, including after an IOException.
        owner.threads.add(this);
        owner.clients.add(s);
    }

    @Override
    public final void run() {
        try {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
        
            // read the HTTP request
            int read = 0;
            byte[] buffer = new byte[1024 * 32];
            String full = null;
            String[] lines = null;
            while (true) {
                // Adds each read to the 32 KiB buffer and decodes everything read so far, so a
                // blank line split across two reads is still found.
                read += is.read(buffer, read, buffer.length - read);
                full = new String(buffer, 0, read, "US-ASCII");
                if (full.contains("\r\n\r\n")) { // end of HTTP request reached
                    lines = full.split("\\r\\n");
                    break;
                }
            }
            
            String get = "";
            for (String s : lines) {
                if (s.startsWith("GET ")) {
                    get = s.substring("GET ".length());
                    // Keeps the text up to the next space: "GET /42 HTTP/1.1" yields "/42".
                    get = get.substring(0, get.indexOf(" "));
                }
            }
            StreamServer.logMessage("GET: [" + get + "]");
            
            // "/" gets an empty response, any other path is "/<object id>"
            if (!get.equals("/")) {
                long objectId = Long.parseLong(get.substring(1), 10);
                long total = ((ObjectInfo)StreamServer.runAndWait(new SeekTask(this, owner, owner.camera, objectId))).compressedSize;

                String range = "0";
                for (String s : lines) {
                    if (s.startsWith("Range: bytes=")) {
                        range = s.substring("Range: bytes=".length());
                        // Only the start of the range is used: "Range: bytes=1000-" gives "1000",
                        // and any end bound is dropped.
                        range = range.substring(0, range.indexOf("-"));
                    }
                }
                StreamServer.logMessage("SEEK [" + range + "]");
                
                long offset = Long.parseLong(range, 10);

                String send = "";
                send += (offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
                send += "Server: DSLR Controller\r\n";
                send += "Connection: close\r\n";
                send += "Content-Type: video/quicktime\r\n";
                send += "Content-Length: " + String.valueOf(total - offset) + "\r\n";
                // Example: a total of 5000 and an offset of 1000 give status 206, Content-Length
                // 4000 and Content-Range bytes 1000-4999/5000.
                send += "Content-Range: bytes " + String.valueOf(offset) + "-" + String.valueOf(total-1) + "/" + String.valueOf(total) + "\r\n";
                send += "Accept-Ranges: bytes\r\n";
                send += "\r\n";
                os.write(send.getBytes("US-ASCII"));

                long size = 1024 * 64;
                byte[] chunk = new byte[1024 * 1024 * 1];
                byte[] pit = new byte[1024 * 16];
                while (true) {
                    StreamServer.logMessage("READ [" + String.valueOf(size) + "] @ [" + String.valueOf(offset) + "] / [" + owner.threads.size() + "]");
                    AsyncOperation op = new ChunkReadTask(this, objectId).start(chunk, new Long[] { offset, size });
                    // The size grows after the read is started, so the reads request 64 KiB, then
                    // 256 KiB, then 1 MiB each time, which is the length of chunk.
                    size = Math.min(size * 4, chunk.length);
                    InputStream oi = op.getInput();
                    try {
                        while (true) {
                            int bytesRead = oi.read(pit);
                            if (bytesRead < 0) break;
                            StreamServer.logMessage("WRITE [" + String.valueOf(bytesRead) + "]");
                            os.write(pit, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        StreamServer.logMessage("IOEXCEPTION#1 [" + e.getMessage() + "]");
                        break;
                    }
                    // The result decides whether another chunk follows; a positive count moves
                    // offset forward by that amount.
                    int res = (Integer)op.getResult();
                    if (res <= 0) break;
                    offset += res;
                }
            } else {
                String send = "";
                send += "HTTP/1.1 200 OK\r\n";
                send += "Server: DSLR Controller\r\n";
                send += "Connection: close\r\n";
                send += "Content-Type: text/plain\r\n";
                send += "Content-Length: " + String.valueOf(0) + "\r\n";
                send += "Accept-Ranges: bytes\r\n";
                send += "\r\n";
                os.write(send.getBytes("US-ASCII"));
            }

            is.close();
            os.close();
            socket.close();
        } catch (IOException e) {
            StreamServer.logMessage("IOEXCEPTION#2 [" + e.getMessage() + "]");
        }
        
        owner.threads.remove(this);
        owner.clients.remove(socket);
    }
}
