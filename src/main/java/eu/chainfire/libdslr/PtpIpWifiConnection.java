/*
 * Drives a camera over PTP/IP on Wi-Fi, using two TCP sockets to the same host and port.
 * prepareDevice opens the command and event sockets and runs handshake, which pairs them under the
 * camera's session id. It then marks the connection live and takes Wi-Fi and multicast locks.
 * transact runs one PTP operation at a time on the command socket, sending the request, any
 * outgoing data, and reading a response or incoming data followed by a response. The event socket
 * is only used in the handshake and drained before each command. shutdown closes both sockets and
 * releases the locks.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class PtpIpWifiConnection extends CameraDevice {
	// ===========================================================
    // Members
    // ===========================================================
    
	private int mode = 1;
	
	/**
	 * Read from the init acknowledgement and echoed back in the event-socket init request, which
	 * ties both sockets to one session.
	 */
	private long sessionId = 0;
	/**
	 * Camera GUID, 16 bytes from the handshake reply; uuid is its hyphenated hex form and
	 * cameraName holds the raw UTF-16LE name bytes.
	 */
	private byte[] guid = null;
	private String uuid = null;
	private byte[] cameraName = null;
	
	/**
	 * Set only after both sockets connect and the handshake succeeds; it gates prepareDevice,
	 * shutdown and isReady.
	 */
	private boolean connected = false;
	private InetAddress address = null;
	private int port = PtpDeviceFinder.ptpIpPort;
	/**
	 * Handshake, operation requests, data and responses all use the command socket; the event
	 * socket's streams are only written and read during the handshake.
	 */
	private Socket commandSocket = null;
	private InputStream commandInput = null;
	private OutputStream commandOutput = null;
	private Socket eventSocket = null;
	private InputStream eventInput = null;
	private OutputStream eventOutput = null;
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	private WifiManager.MulticastLock multicastLock = null;
	/**
	 * Supplies the host GUID for non-WIFI_SELF handshakes and the starting transaction counter.
	 */
	private PtpConnection hostInfo = null;

    // ===========================================================
    // Constructors
    // ===========================================================
    
    public PtpIpWifiConnection(Context context, String hostname, ConnectionType type, PtpConnection hostInfo) throws UnknownHostException {
		deviceId = 302781188;
		// Resolved once here, so an unknown host fails the constructor with UnknownHostException.
		this.address = InetAddress.getByName(hostname);
		this.connectionType = type;
		this.hostInfo = hostInfo;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

    // ===========================================================
    // Methods
    // ===========================================================

    private static void discardBytes(InputStream is, int bytes) {
		// Reads one byte at a time and stops quietly at end of stream or on any exception, so
		// callers never learn that fewer bytes were skipped; zero or negative counts do nothing.
		if(is == null || bytes == 0) return;
		for(int i = 0; i < bytes; i++) {
			try {
				int got = is.read();
				if(got == -1) break;
			} catch(Exception e) {
				break;
			}
		}
	}
	
    /**
     * Creates each lock lazily and acquires it only when not already held, so repeated calls with
     * true leave one hold each. Releasing also nulls the locks, so the next lock call builds fresh
     * ones.
     */
    private synchronized void setWifiLocks(boolean lock) {
    	if (lock) {
    		if (wifiLock == null) {
    			int lockType = WifiManager.WIFI_MODE_FULL;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    			wifiLock = wifiManager.createWifiLock(lockType, "DSLR Controller Wi-Fi Lock");
    		}
    		if(!wifiLock.isHeld()) wifiLock.acquire(); // does not call acquire() unless needed!
    		if (multicastLock == null) {
				multicastLock = wifiManager.createMulticastLock("DSLR Controller Wi-Fi Multicast Lock");
			}
			if (!multicastLock.isHeld()) multicastLock.acquire();
    	} else {
			if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
			multicastLock = null;
			if(wifiLock != null && wifiLock.isHeld()) wifiLock.release(); // never call unless acquired
    		wifiLock = null;
    	}
    }
    
	/**
	 * Returns false instead of throwing on any exception or unexpected reply, including a reply
	 * too short for the fixed fields, which makes the name array size negative.
	 */
	private boolean handshake() {
		boolean result = true;
		// The first reply gets a long wait; once it arrives the rest of the reply is read with the
		// shorter timeout.
		final int respTimeout = 60000;
		final int respTimeout_after = 7500;
		final String hostname = "DSLRController";
		
		try {
			if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[PTPIPCLI] Handshake ...");
			
			byte[] hostuuid = null;
			
			if (connectionType == ConnectionType.WIFI_SELF) {
				// Sixteen ASCII bytes, the 14-character name plus two spaces, filling the fixed
				// 16-byte GUID slot.
				hostuuid = "DSLRController  ".getBytes("US-ASCII");
			} else {
				hostuuid = hostInfo.getGuid();
			}
			byte[] hostname8 = hostname.getBytes("UTF-16LE");
			
			// Length counts 4 length + 4 type + 16 GUID = 24, the UTF-16LE name, its 2-byte
			// terminator and a 4-byte version. For "DSLRController" (28 bytes) that is 24 + 28 + 2
			// + 4 = 58.
			PtpOutputStream.writeStreamUInt32(commandOutput, 24 + hostname8.length + 2 + 4);
			PtpOutputStream.writeStreamUInt32(commandOutput, 0x00000001);
			commandOutput.write(hostuuid); // remote-computer uuid, 16 bytes
			commandOutput.write(hostname8); // remote-computer name, utf-16le
			// Two zero bytes end the name; the next four form the version field as 0, 0, flag, 0,
			// with the flag 1 for other connection types and 0 for WIFI_SELF.
			commandOutput.write(0x0);
			commandOutput.write(0x0);
			commandOutput.write(0x0);
			commandOutput.write(0x0);
			commandOutput.write(connectionType == ConnectionType.WIFI_SELF ? 0x0 : 0x1);
			commandOutput.write(0x0);
			commandOutput.flush();
			
			commandSocket.setSoTimeout(respTimeout);
			long respSize = PtpInputStream.readStreamUInt32(commandInput);
			long respCode = PtpInputStream.readStreamUInt32(commandInput);
			if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] Handshake [respSize==%d][respCode==%d]", respSize, respCode));

			// Only packet type 2 with a body beyond the 8-byte header counts as acceptance.
			if(respSize <= 8 || respCode != 2) result = false;
			
			if(result) {
				commandSocket.setSoTimeout(respTimeout_after);
				
				sessionId = PtpInputStream.readStreamUInt32(commandInput);
				guid = new byte[16];
				PtpInputStream.readFully(commandInput, guid);
				
				// Name length is the reply size minus header 8, session 4, GUID 16 and the 6
				// trailing bytes skipped below. For example, 58 gives 24 name bytes.
				cameraName = new byte[(int)respSize - 8 - 4 - 16 - 6];
				PtpInputStream.readFully(commandInput, cameraName);
				
				discardBytes(commandInput, 6);
				
				// Formatter prints negative byte values as unsigned, so each byte yields exactly
				// two hex digits.
				uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", 
						guid[0],  guid[1],  guid[2],  guid[3], 
						guid[4],  guid[5],  guid[6],  guid[7], 
						guid[8],  guid[9],  guid[10], guid[11],
						guid[12], guid[13], guid[14], guid[15]);

				if(PtpDeviceFinder.DEBUG) {
					String tmp = "";
					for(int i = 0; i < 16; i++) {
						tmp += String.format("%02X", guid[i]);
					}
					PtpDeviceFinder.log("[PTPIPCLI] Camera GUID: [" + tmp + "]");
					PtpDeviceFinder.log("[PTPIPCLI] Camera UUID: [" + uuid + "]");
					PtpDeviceFinder.log("[PTPIPCLI] Camera Name: [" + new String(cameraName, "UTF-16LE") + "]");
					PtpDeviceFinder.log("[PTPIPCLI] Session ID: [" + sessionId + "]");
				}

				// Transaction ids taken by transact via nextSequence continue from the host's
				// counter.
				setDefaultSequence(hostInfo.getSessionCounter());

				// Event-socket init request: 12 bytes, type 3, then the session id; only a type 4
				// reply completes the handshake.
				PtpOutputStream.writeStreamUInt32(eventOutput, 12);
				PtpOutputStream.writeStreamUInt32(eventOutput, 3);
				PtpOutputStream.writeStreamUInt32(eventOutput, sessionId);
				
				long evtSize = PtpInputStream.readStreamUInt32(eventInput);
				long evtCode = PtpInputStream.readStreamUInt32(eventInput);
				if (evtSize < 8 || evtCode != 4) {
					result = false;
				} else {
					if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[PTPIPCLI] Handshake complete !");
				}
			}
		} catch(Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Returns 0 for an OK response without data, the data size for incoming data, the negated PTP
	 * response code on a non-OK response, -6 for an unexpected packet type, -8 if the data exceeds
	 * the buffer, -9 on I/O failure, and -1 when a dataSinkStream is given.
	 */
	@Override
	public final int transact(
			int operationCode, long[] parameters,
			byte[] response, int responseOffset, int responseLength,
			int dataLength,
			byte[] data, int dataSize,
			OutputStream dataStream, PtpIpOutputStream dataSinkStream, long dataTimeout
		) {
		
		// Largest payload per outgoing data packet; the 2048-byte packet buffer fits it plus the
		// 12-byte header.
		final int maxPayload = 1024;
		
		// drain pending event data before running the command
		try {
			// Leftover bytes are discarded so the reads below start at this command's reply;
			// errors while draining are ignored.
			while(eventInput.available() > 0) {
				byte[] junk = new byte[eventInput.available()];
				int got = eventInput.read(junk);
				if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] discard event data[%d]", got));
			}
			// also drain the command stream
			while(commandInput.available() > 0) {
				byte[] junk = new byte[commandInput.available()];
				int got = commandInput.read(junk);
				if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] discard command data[%d]", got));
			}
		} catch(Exception e) {
		}
		
		// only the session operations and known operations are sent
		if(
				operationCode != 0x1001 &&
				operationCode != 0x1002 &&
				operationCode != 0x1003 &&
				!session.supportsOperation(operationCode)
			  ) {
			// Operations other than the three session codes and those the session supports return
			// 0 without sending, the same value as a successful data-less command.
			PtpDeviceFinder.log(String.format("sendCommand(0x%x)", operationCode));
			PtpDeviceFinder.log("-- abort, unknown operation");
			return 0;
		}
		if(dataSinkStream != null) {
			return -1;
		}
		
		// allow our caller to call us without specifying the total size and still work
		if(dataLength == 0) dataLength = responseLength;
		
		try {
			// Outgoing data needs both a buffer and a positive size; a command that sends data
			// cannot also receive data, since the incoming-data branch requires !hasdata.
			boolean hasdata = data != null && dataSize > 0;
			long transactionId = nextSequence();
			
			if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] sendCommand[Operation:%04x][Parameters:%d][resL:%d][dataL:%d]", operationCode, parameters == null ? 0 : parameters.length, responseLength, dataSize));

			// build a PtpIpPacket and write() it to commandOutput
			PtpOutputStream pkt = new PtpOutputStream(2048);
			
			// Header 4 length + 4 type + 4 data phase + 2 opcode + 4 transaction id = 18 bytes,
			// plus 4 per parameter; two parameters give 26.
			int cmdPacketSize = 4 + 4 + 8 + 2;
			if(parameters != null) cmdPacketSize += parameters.length * 4;
			
			pkt.writeUInt32(cmdPacketSize);
			pkt.writeUInt32(6);
			// Data phase 2 announces outgoing data, 1 none.
			pkt.writeUInt32(hasdata ? 2 : 1);
			
			pkt.writeUInt16(operationCode);
			
			pkt.writeUInt32(transactionId);
			if(parameters != null) for(int i = 0; i < parameters.length; i++) {
				pkt.writeUInt32(parameters[i]);
			}
			pkt.writeTo(commandOutput);
			pkt.reset();

			// now send data, if any
			if(hasdata) {
				{
					// Start-data packet, 20 bytes: length, type 9, transaction id, then the 64-bit
					// total size as low word and a zero high word.
					pkt.writeUInt32(20);
					pkt.writeUInt32(9);
					pkt.writeUInt32(transactionId);
					int imagesize = dataSize;
					pkt.writeUInt32(imagesize);
					pkt.writeUInt32(0);
					pkt.writeTo(commandOutput);
					pkt.reset();
				}

				// Splits data into 1024-byte packets of type 10, ending with type 12. For 2500
				// bytes that is 1024 and 1024 as type 10, then 452 as type 12. An exact 2048 sends
				// its second 1024 as type 12.
				for(int dataOffset = 0; dataOffset < dataSize; ) {
					int segsize = dataSize - dataOffset;
					if(segsize >= maxPayload) segsize = maxPayload;

					pkt.writeUInt32(4 + 4 + 4 + segsize);
					if(segsize >= maxPayload && dataOffset + segsize != dataSize) {
						pkt.writeUInt32(10);
					} else {
						pkt.writeUInt32(12);
					}
					pkt.writeUInt32(transactionId);
					pkt.write(data, dataOffset, segsize);
					pkt.writeTo(commandOutput);
					pkt.reset();
					
					dataOffset += segsize;
				}					
			}
			
			if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[PTPIPCLI] sendCommand[WRITTEN]");

			// The first reply packet decides the branch: type 7 is a response, type 9 starts
			// incoming data.
			int packetSize = (int)PtpInputStream.readStreamUInt32(commandInput);
			long packetType = PtpInputStream.readStreamUInt32(commandInput);
			
			if (packetType == 7) {
				int PtpResp = PtpInputStream.readStreamUInt16(commandInput);
				PtpInputStream.readStreamUInt32(commandInput); // txid
				if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] command response[%04x,%d,%d,%d]", operationCode, packetType, packetSize, PtpResp));
				
				// A response packet is header 8 + code 2 + transaction id 4; any response
				// parameters beyond that are skipped.
				discardBytes(commandInput, packetSize - 2 - 4 - 8);
				
				// 0x2001 is the PTP OK code; anything else is returned negated.
				if(PtpResp != 0x2001) {
					if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("ERROR[%04x]: ResponseCode == %04x", operationCode, PtpResp));
					return 0-PtpResp;
				} else {
					return 0;
				}							
			} else if (packetType == 9 && !hasdata) {
				PtpInputStream.readStreamUInt32(commandInput); // txid
				int totalSize = (int)PtpInputStream.readStreamUInt32(commandInput);
				
				discardBytes(commandInput, packetSize - 4 - 4 - 4 - 4);
				
				if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] data response[%04x,%d]", operationCode, totalSize));
								
				// Accepted when streaming to a dataStream with no buffer, or when the buffer
				// length covers the whole size.
				if ((response == null && dataStream != null) || responseLength >= totalSize) {
					byte[] buffer = null;
					int len = 0;

					if (dataStream != null && dataStream instanceof ByteCountListener) {
						((ByteCountListener)dataStream).onBytesCounted(totalSize);
					}										
					
					// buffer for copying into the output stream
					if (response == null) buffer = new byte[32768];
											
					boolean morePackets = true;
					
					// Transfer status is opened only for the first chunk; dataLength defaults to
					// responseLength when the caller passes 0.
					if(responseOffset == 0) this.notifyStatus(dataLength);
					
					// Backdating by 40 ms lets the first chunk report progress at once.
					long lastNotification = SystemClock.uptimeMillis() - 40; // force update
				
					while(morePackets) {
						packetSize = (int)PtpInputStream.readStreamUInt32(commandInput);
						packetType = PtpInputStream.readStreamUInt32(commandInput);
						PtpInputStream.readStreamUInt32(commandInput); // txid
						// A header shorter than 12 bytes cannot be a data packet and is treated as
						// a dropped connection.
						if (packetSize < 12) throw new IOException("connection closed during data transfer");
						
						if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] data packet[%04x,%d,%d]", operationCode, packetType, packetSize));
						
						// the end packet is the last one
						if (packetType == 12) morePackets = false;
						
						// Payload is the packet size minus its 12 header bytes; reads loop because
						// one read may return fewer bytes.
						int totalLenPacket = packetSize - 4 - 4 - 4;
						while (totalLenPacket > 0) {
							int lenRead;
							if (response != null) {
								// DIRECT NET -> MEM
								lenRead = commandInput.read(response, responseOffset + len, totalLenPacket);
								// Bytes land at responseOffset + len, so each packet continues
								// where the previous one ended.
								if (lenRead < 0) throw new IOException("connection closed during data transfer");
							} else {
								// DIRECT NET -> STREAM
								try {
									// The stream path copies through the 32 KB buffer; a read or
									// write failure marks the device failed and returns -9.
									lenRead = commandInput.read(buffer, 0, Math.min(totalLenPacket, buffer.length));
									dataStream.write(buffer, 0, lenRead);
								} catch (Exception e) {
									this.markFailed();
									return -9;
								}
							}
							
							if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] read[%04x,%d,%d]", operationCode, totalLenPacket, lenRead));
							
							len += lenRead;
							totalLenPacket -= lenRead;
							
							// Progress is reported at most about once every 40 ms.
							if (SystemClock.uptimeMillis() > 40 + lastNotification) {
								this.notifyProgress(dataLength, responseOffset + len);
								lastNotification = SystemClock.uptimeMillis();
							}
						}
					}
					
					// just to report full data returned
					if(responseOffset + responseLength >= dataLength) this.clearStatus();
					
					// at this point, response packet should follow
					int respSize = (int)PtpInputStream.readStreamUInt32(commandInput); // length
					// A response packet follows the end-data packet; its status decides between
					// returning the data size and an error.
					long respType = PtpInputStream.readStreamUInt32(commandInput); // type
					int PtpResp = PtpInputStream.readStreamUInt16(commandInput);
					PtpInputStream.readStreamUInt32(commandInput); // txId
					if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPCLI] command response[%04x,%d,%d,%d][alive:%d]", operationCode, respType, respSize, PtpResp, SystemClock.uptimeMillis()));

					// garbage data ...
					PtpDeviceFinder.log("[PTPIPCLI] gobble (" + String.valueOf(respSize - 2 - 4 - 8) + ")");
					// Drops response parameters beyond header, code and transaction id.
					discardBytes(commandInput, respSize - 2 - 4 - 8);
					PtpDeviceFinder.log("[PTPIPCLI] /gobble");
						
					if(respType != 7 || PtpResp != 0x2001) {
						if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("ERROR[%04x]: ResponseCode == %04x", operationCode, PtpResp));
						return -PtpResp;
					} else {
						return totalSize;
					}
				} else {
					if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("ERROR[%04x]: Data returned too large for buffer", operationCode));
					return -8;
				}
			} else {
				// garbage ...
				discardBytes(commandInput, packetSize - 4 - 4);
				// Any other packet, including incoming data for a command that sent data, is
				// skipped whole (size minus its 8 header bytes).
				if(PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("ERROR[%04x]: Invalid type == %d[%d]", operationCode, packetType, packetSize));
				return -6;								
			}
			
		} catch(IOException ioe) {
			// Socket timeouts are IOExceptions too, so a stalled camera also ends here.
			ioe.printStackTrace();
			
			this.markFailed();
			return -9;
		}
	}

	@Override
	public final boolean isReady() {
		return connected;
	}
	
	@Override
	public final boolean prepareDeviceWithIntent(Context context, Intent intent) {
		return true;
	}

	/**
	 * Does nothing and returns true when already connected. Otherwise it connects both sockets
	 * with 7.5 s connect and read timeouts, runs the handshake, and takes the Wi-Fi locks only on
	 * success.
	 */
	@Override
	public final boolean prepareDevice(Context context) {
		boolean result = true; // assume good
		
		if(!connected) {
			boolean fail = false;
			
			if(address == null) fail = true; else {
				try {
					// TDLS control is only used from API level 19.
					if (Build.VERSION.SDK_INT >= 19) {
						wifiManager.setTdlsEnabled(address, true);
					}
					
					commandSocket = SocketConnector.connect(address, port, 7500); 
					commandSocket.setSoTimeout(7500);
					// Disables Nagle so small command packets are sent without delay.
					commandSocket.setTcpNoDelay(true);
					commandInput = commandSocket.getInputStream();
					commandOutput = commandSocket.getOutputStream();

					eventSocket = SocketConnector.connect(address, port, 7500);
					eventSocket.setSoTimeout(7500);
					eventSocket.setTcpNoDelay(true);
					eventInput = eventSocket.getInputStream();
					eventOutput = eventSocket.getOutputStream();
					
					if(commandSocket.isConnected() && eventSocket.isConnected()) {
						if(!handshake()) fail = true;
					} else {
						fail = true;
					}
				} catch(Exception e) {
					// Whichever sockets opened are closed; closing a null socket throws and is
					// swallowed.
					try { commandSocket.close(); } catch(Exception x) { }
					try { eventSocket.close(); } catch(Exception x) { }
					commandSocket = null;
					eventSocket = null;
					e.printStackTrace();
					fail = true;
				}
			}
			
			// On failure connected stays false, so the next call retries the whole connection.
			if(fail) {
				try { commandSocket.close(); } catch(Exception x) { }
				try { eventSocket.close(); } catch(Exception x) { }
			} else {
				connected = true;
			}

			if(connected) {
				setWifiLocks(true);
			}

			result = connected;
		}

		return result;
	}
	
	@Override
	public final boolean isAvailable() {
		return true;
	}
	
	@Override
	public final String getName() {
		return "wifi";
	}

	/**
	 * Acts only when connected: closes both sockets, turns TDLS off on API 19+, releases the locks
	 * and clears the flag so prepareDevice can reconnect.
	 */
	@Override
	public final boolean shutdown() {
		boolean result = true; // assume good
		if(connected) {
			if (commandSocket != null) {
				try { commandSocket.close(); } catch(Exception e) { }
				commandSocket = null;
			}
			if (eventSocket != null) {
				try { eventSocket.close(); } catch(Exception e) { }				
				eventSocket = null;
			}
			if (Build.VERSION.SDK_INT >= 19) {
				wifiManager.setTdlsEnabled(address, false);
			}
			setWifiLocks(false);
			connected = false;
		}
		if(connected) result = false;

		return result;
	}

}
