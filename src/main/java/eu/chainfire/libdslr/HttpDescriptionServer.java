/*
 * Answers requests for the UPnP device description XML on the owner's HTTP server socket, one
 * connection at a time. Each client gets a single read of up to 512 bytes. The XML is sent, with
 * HTTP headers, only when that read holds the exact request line for /upnp/CameraDevDesc.xml and
 * the Wi-Fi IP address is known. It is built from the owner's model name, device UUID, HTTP port
 * and ssdpNotify flag. In every other case the connection is closed without a reply. The loop runs
 * until the owner closes or clears httpServerSocket.
 */
package eu.chainfire.libdslr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Thread handling the HTTP server that serves the device description.
 */
final class HttpDescriptionServer implements Runnable {
    final PtpIpServer owner;
    
    HttpDescriptionServer(PtpIpServer o) {
        owner = o;
    }
    
    @Override
    public final void run() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[HTTPSERV] Thread start");
        
        // Checked on each pass. Once the owner closes the socket, the blocked accept() throws into
        // the catch below, and this test then ends the thread.
        while (owner.httpServerSocket != null && !owner.httpServerSocket.isClosed()) {
            Socket client = null;
            try {                
                client = owner.httpServerSocket.accept();
                client.setTcpNoDelay(true);
                
                InputStream is = client.getInputStream();
                OutputStream os = client.getOutputStream();
                
                String send = "";
                byte[] buffer = new byte[512];
                
                // Only one read is made, so the request line must arrive within this first read of
                // at most 512 bytes.
                int read = is.read(buffer);
                if (read > -1) {
                    String found = new String(buffer, 0, read, "US-ASCII");
                    
                    // The trailing space makes this an exact path match, so a query string or a
                    // longer path does not match.
                    String pat = "GET /upnp/CameraDevDesc.xml ";
                    if (found.contains(pat)) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[HTTPSERV] Request received");
                        
                        String ip = PtpIpServer.getWifiIpAddress(owner.wifiManager);
                        String baseurl = "http://" + ip + ":" + String.valueOf(owner.httpPort) + "/upnp/";
                        // Without an IP address no description is sent, and the client is closed
                        // below with no response.
                        if (ip != null) {
                            // One builder is reused for each element and emptied with setLength(0)
                            // after every append chain.
                            StringBuilder sb = new StringBuilder();
                            
                            send += "<?xml version=\"1.0\"?>";
                            send += "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">";
                            // specVersion
                            send += "<specVersion><major>1</major><minor>0</minor></specVersion>";
                            send += "<URLBase>" + baseurl + "</URLBase>";
                            send += "<device>";
                            send += sb.append("<deviceType>").append("urn:schemas-upnp-org:device:Basic:1").append("</deviceType>").toString(); sb.setLength(0);
                            send += sb.append("<friendlyName>").append(owner.modelName).append("</friendlyName>").toString(); sb.setLength(0);
                            send += "<manufacturer>Canon</manufacturer>";
                            send += "<manufacturerURL>http://www.canon.com/</manufacturerURL>";
                            send += "<modelDescription>Canon Digital Camera</modelDescription>";
                            send += sb.append("<modelName>").append(owner.modelName).append("</modelName>").toString(); sb.setLength(0);
                            send += sb.append("<UDN>").append("uuid:").append(owner.deviceUuid).append("</UDN>").toString(); sb.setLength(0);
                            // The service list is advertised only when the owner's ssdpNotify flag
                            // is set.
                            if (owner.ssdpNotify) {
                                // serviceList
                                send += "<serviceList>";
                                send += "<service>";
                                // serviceType
                                send += sb.append("<serviceType>").append("urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1").append("</serviceType>").toString(); sb.setLength(0);
                                // serviceId
                                send += sb.append("<serviceId>").append("urn:schemas-canon-com:serviceId:ICPO-WFTEOSSystemService-1").append("</serviceId>").toString(); sb.setLength(0);
                                // SCPDURL
                                send += sb.append("<SCPDURL>").append("CameraSvcDesc.xml").append("</SCPDURL>").toString(); sb.setLength(0);
                                // controlURL
                                send += sb.append("<controlURL>").append("control/CanonCamera/").append("</controlURL>").toString(); sb.setLength(0);
                                // eventSubURL
                                send += sb.append("<eventSubURL>").append(" ").append("</eventSubURL>").toString(); sb.setLength(0);

                                send += sb.append("<ns:X_targetId xmlns:ns=\"urn:schemas-canon-com:schema-upnp\">uuid:").append("00000000-0000-0000-0001-FFFFFFFFFFFF").append("</ns:X_targetId>").toString(); sb.setLength(0);
                                send += "<ns:X_onService xmlns:ns=\"urn:schemas-canon-com:schema-upnp\">0</ns:X_onService>";
                                
                                send += "</service>";
                                send += "</serviceList>";
                            }
                            send += "<presentationURL>/</presentationURL>";
                            send += "</device>";
                            send += "</root>";

                            // Content-Length uses the encoded byte count. Any character outside
                            // US-ASCII in the model name is encoded as a single '?' byte, so the
                            // count stays exact.
                            byte[] sendbytes = send.getBytes("US-ASCII");

                            String headers  = "";
                            headers += "HTTP/1.1 200 OK\r\n";
                            headers += "Content-Language: en\r\n";
                            headers += "Content-Type: text/xml\r\n";
                            headers += "Content-Length: " + String.valueOf(sendbytes.length) + "\r\n";
                            headers += "Connection: close\r\n";
                            headers += "\r\n";
                            
                            os.write(headers.getBytes("US-ASCII"));
                            os.write(sendbytes);
                            
                            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[HTTPSERV][" + ip + "] Response sent");
                        }
                    }
                }
                // Closed after each request, which matches the Connection: close header.
                client.close();
            } catch (Exception e) {
                // Any failure, including accept() throwing after the socket is closed, closes the
                // client if one was accepted, and the loop then rechecks its condition.
                try { if (client != null) client.close(); } catch (Exception x) {}
            }
        }
        
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[HTTPSERV] Thread exit");
    }
}
