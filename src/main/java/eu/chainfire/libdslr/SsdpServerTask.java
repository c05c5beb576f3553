/*
 * Answers UPnP SSDP M-SEARCH requests on the server's SSDP socket, advertising a device
 * description URL served over HTTP on the Wi-Fi address. It builds that URL once, sends a goodbye
 * and a hello carrying it, and then loops receiving datagrams until the socket is null, closed or
 * flagged as stopping. Each datagram is split into CRLF lines, and three lines are picked out: the
 * request line, the "ST:" line and the "Man:" line. When the server is not connected and these
 * match a discover for the Canon ICPO-WFTEOSSystemService, it waits one second and unicasts an
 * HTTP-style 200 response back to the sender. Exceptions inside an iteration are swallowed, and a
 * goodbye is sent on exit.
 */
package eu.chainfire.libdslr;

import java.net.DatagramPacket;

/**
 * Provides a runnable which serves W-LAN UPnP SSDP discovery
 */
final class SsdpServerTask implements Runnable {
    final PtpIpServer server;

    SsdpServerTask(PtpIpServer server) {
        this.server = server;
    }

    @Override
    public final void run() {
        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log("[SSDPSERV] Thread start");
        }

        // The address and URL are read once at thread start, so every announcement and reply uses
        // that address even if the Wi-Fi address changes later.
        String wifiAddress = PtpIpServer.getWifiIpAddress(server.wifiManager);
        String descriptionXmlUrl = (new StringBuilder("http://")).append(wifiAddress)
                .append(":").append(String.valueOf(server.httpPort))
                .append("/upnp/CameraDevDesc.xml").toString();

        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log("[SSDPSERV] Saying hello");
        }

        server.saySsdpGoodbye();
        server.saySsdpHello(descriptionXmlUrl);

        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        do {
            // The exit checks run only between receives, so a receive that is blocking must return
            // or throw before a stop is seen.
            if ((server.ssdpSocket == null) || (server.ssdpSocket.isClosed()) || (server.ssdpStopping)) {
                break;
            }

            try {
                // Restores the packet length to the full buffer, since each receive shrinks it to
                // the size of the datagram just read.
                packet.setData(buffer);
                server.ssdpSocket.receive(packet);

                if (PtpDeviceFinder.DEBUG) {
                    PtpDeviceFinder.log("[SSDPSERV] Packet received");
                }

                StringBuilder stringBuilder = new StringBuilder(new String(packet.getData(), 0,
                        packet.getLength(), "US-ASCII"));

                String lineBuffer;
                String mr = null;
                String stLine = null;
                String man = null;

                do {
                    lineBuffer = null;
                    // Lines are consumed up to each CRLF; text after the last CRLF is ignored, as
                    // are lines beyond 512 received bytes.
                    if ((stringBuilder != null) && (stringBuilder.toString().contains("\r\n"))) {
                        lineBuffer = stringBuilder.toString()
                                .substring(0,
                                        stringBuilder.toString().indexOf("\r\n"));

                        stringBuilder.delete(
                                0,
                                stringBuilder.toString().indexOf("\r\n")
                                        + 2);

                        // The first line containing "HTTP/1." is taken as the request line, such
                        // as "M-SEARCH * HTTP/1.1".
                        if ((mr == null) && (lineBuffer.contains("HTTP/1."))) {
                            mr = lineBuffer;
                        }

                        // The prefix tests are case-sensitive, so only lines starting exactly with
                        // "ST:" or "Man:" are captured; for each kind, only the first match is
                        // kept.
                        if ((stLine == null) && (lineBuffer.startsWith("ST:"))) {
                            stLine = lineBuffer;
                        }

                        if ((man == null) && (lineBuffer.startsWith("Man:"))) {
                            man = lineBuffer;
                        }
                    }

                } while (lineBuffer != null);

                // All of these must hold at once: not connected, all three lines present, an
                // M-SEARCH method, an ssdp:discover Man value and a search target naming this
                // exact service. Anything else is ignored without a reply.
                if (!(!server.isConnected()
                        && mr != null
                        && stLine != null
                        && man != null
                        && mr.contains("M-SEARCH")
                        && man.contains("ssdp:discover") && stLine
                            .contains("urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1"))) {
                    continue;
                }

                if (PtpDeviceFinder.DEBUG) {
                    PtpDeviceFinder.log("[SSDPSERV] Discover received");
                }

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    // Do nothing
                }

                // Without a Wi-Fi address no reply is built, although the discover was still
                // accepted and the one-second wait still happened.
                if (wifiAddress != null) {
                    stringBuilder = new StringBuilder();
                    // The response is a 200 with a 60-second cache lifetime, the description
                    // Location, the same service type in ST, and a USN made from deviceUuid plus
                    // that service type. It ends with an empty CRLF line.
                    stringBuilder
                            .append("HTTP/1.1 200 OK\r\nCache-Control: max-age=60\r\nEXT:\r\nLocation: ");
                    stringBuilder.append(descriptionXmlUrl);
                    stringBuilder.append("\r\n");
                    stringBuilder
                            .append("Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\n");
                    stringBuilder
                            .append("ST: urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n");
                    stringBuilder.append("USN: uuid:");
                    stringBuilder.append(server.deviceUuid);
                    stringBuilder
                            .append("::urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n\r\n");

                    byte[] response = stringBuilder.toString().getBytes("US-ASCII");
                    // The response is sent on the same SSDP socket straight to the requester's
                    // address and port, not to the multicast group.
                    server.ssdpSocket.send(new DatagramPacket(response,
                            response.length, packet.getAddress(), packet.getPort()));

                    if (PtpDeviceFinder.DEBUG) {
                        PtpDeviceFinder.log((new StringBuilder("[SSDPSERV][")).append(
                                wifiAddress).append("] Response sent")
                                .toString());
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        } while (true);

        server.saySsdpGoodbye();
        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log("[SSDPSERV] Thread exit");
        }
    }
}
