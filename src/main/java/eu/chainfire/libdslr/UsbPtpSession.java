/*
 * Runs PTP transactions with a camera over a USB bulk IN/OUT endpoint pair. It uses the Android
 * USB host API when PtpDeviceFinder reports it available, and otherwise the eu.chainfire.libusb
 * classes; that is why device, endpoints and connection are held as Object. prepareDevice opens
 * the device and claims the interface, transact exchanges command, data and response containers,
 * and shutdown releases everything and prunes the device id. For large data phases, transact
 * queues batches of asynchronous requests backed by a lazily built pool of TransferBuffers, which
 * recycleBuffer marks free again. Results are a payload length or zero on success, and negative
 * codes or negated PTP response codes on failure.
 */
package eu.chainfire.libdslr;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import java.io.OutputStream;

/**
 * Specific MTP/PTP session implementation for USB
 */
public final class UsbPtpSession extends CameraDevice {
	/**
	 * Holds either an android UsbDevice or a libusb UsbDevice, matching whichever backend is
	 * active; the interface and endpoints below follow the same rule.
	 */
	private Object device = null;
	private Object usbInterface = null;
	private Object inEndpoint = null;
	private Object outEndpoint = null;
	@SuppressWarnings("unused")
	private Object eventEndpoint = null;
	private Object connection = null;
	/**
	 * Volatile so that isReady on another thread sees changes made by prepareDevice and shutdown.
	 */
	private volatile boolean open = false;
	/**
	 * -1 means not yet measured. transact queries the IN endpoint on first use, and prepareDevice
	 * resets the value so it is queried again after a reopen.
	 */
	private int maxPacketSize = -1;
	
	/* package */ int bufferSize = 16384;
	/**
	 * Caps both the number of pooled buffers and the number of requests queued per batch: 64
	 * buffers of 16384 bytes, so at most 1 MiB is in flight at once.
	 */
	private int poolSize = 64;
	
	/**
	 * Sized to maxPacketSize and reused for both the first data packet and the response container.
	 */
	private byte[] readBuffer = null;
	/**
	 * Reused for every command header; 32 bytes fits the 12-byte header plus five 4-byte
	 * parameters.
	 */
	private PtpOutputStream commandBuffer = new PtpOutputStream(32);
	private TransferBuffer[] bufferPool = null;
	
	/**
	 * Constructor
	 */
	public UsbPtpSession(Object newDevice, int newId, Object newInterface, Object epin, Object epout, Object epevent) {
		// Only stores the handles; nothing is opened until prepareDevice.
		super();
		device = newDevice;
		deviceId = newId;
		usbInterface = newInterface;
		inEndpoint = epin;
		outEndpoint = epout;
		eventEndpoint = epevent;
	}
	
	/**
	 * Performs a bulk transfer on a USB connection, supports both standard
	 * UsbConnection and native implementation
	 * 
	 * @return Bytes transferred, or negative on error
	 */
	private static int bulkTransfer(Object connection, Object endpoint, byte[] buffer, int length) {
		// The 12.5-second timeout is passed only to the platform API, and the libusb call takes no
		// timeout. With neither backend present, the result is 0, which means nothing was
		// transferred.
		int ret;
		long ms = 0;
		int timeout = 12500;
		if (PtpDeviceFinder.DEBUG) {
			ms = SystemClock.elapsedRealtime();
			PtpDeviceFinder.log(String.format("bulkTransfer ENTER [timeout=%d]", timeout));
		}
		if (PtpDeviceFinder.isUsbHostAvailable(null)) {
			ret = ((UsbDeviceConnection)connection).bulkTransfer((UsbEndpoint)endpoint, buffer, length, timeout);
		} else if (PtpDeviceFinder.isNativeUsbAvailable(null)) {
			ret = ((eu.chainfire.libusb.UsbDeviceConnection)connection).bulkTransfer((eu.chainfire.libusb.UsbEndpoint)endpoint, buffer, length);
		} else {
			ret = 0;
		}
		if (PtpDeviceFinder.DEBUG) {
			ms = SystemClock.elapsedRealtime() - ms;
			PtpDeviceFinder.log(String.format("bulkTransfer LEAVE [time=%d][ret=%d]", ms, ret));
		}
		return ret;
	}
	
	/**
	 * Returns a previously created TransferBuffer to the pool, if applicable
	 */
	private void recycleBuffer(TransferBuffer buffer) {
		// Only pooled buffers are marked free; temporary buffers from obtainBuffer are simply
		// dropped.
		if ((bufferPool != null) && (buffer.pooled)) {
			buffer.inUse = false;
		}		
	}
	
	/**
	 * Obtain a TransferBuffer of given size.<br/>
	 * <br/>
	 * Buffers are taken from the pool when one is free. If none is free
	 * a temporary buffer is created
	 * 
	 * @return TransferBuffer
	 */
	private TransferBuffer obtainBuffer(int offset, int size) {
		// The pool is built on first use: poolSize buffers, each of bufferSize capacity. A pooled
		// buffer keeps its full capacity while length records how much of it the current request
		// uses, so size must not exceed bufferSize.
		if (bufferPool == null) {
			bufferPool = new TransferBuffer[poolSize];
			for (int i = 0; i < poolSize; i++) {
				bufferPool[i] = new TransferBuffer(this);
			}
		}
		
		// find first free pooled buffer
		int buffer = -1;
		for (int i = 0; i < poolSize; i++) {
			if (!bufferPool[i].inUse) {
				buffer = i;
				break;
			}
		}
		
		if (buffer >= 0) {
			bufferPool[buffer].inUse = true;
			bufferPool[buffer].length = size;
			bufferPool[buffer].offset = offset;
			return bufferPool[buffer];
		} else {
			// If all pooled buffers are in use, a temporary buffer of exactly size bytes is
			// allocated. It is already marked in use and is never returned to the pool.
			return new TransferBuffer(this, offset, size);
		}
	}

	/**
	 * Perform transaction
	 */
	@Override
	public final int transact(int operation, long[] parameters, byte[] receive, int receiveOffset, int receiveSize, int totalSize, byte[] send, int sendSize, OutputStream receiveStream, PtpIpOutputStream rawWriter, long transactionId) {
		// The PTP GetDeviceInfo, OpenSession and CloseSession codes bypass the supported-operation
		// check. Any other unsupported code returns 0, the same value a successful command without
		// a data phase returns.
		if (operation != 0x1001 && operation != 0x1002 && operation != 0x1003 && !session.supportsOperation(operation)) {
			PtpDeviceFinder.log(String.format("sendCommand(0x%x)", operation));
			PtpDeviceFinder.log("-- abort, unknown operation");
			return 0;
		}
		
		int ret = 0;
		
		// fail fast once the session has failed
		if (failed) {
			// Once the inherited failed flag is set, every call returns -1 until something clears
			// it.
			return -1;
		}
		
		if (connection == null) {
			if (PtpDeviceFinder.DEBUG) {
				PtpDeviceFinder.log("ERROR: Device not open");
			}
			return -2;
		}
		
		// total size defaults to the size of this read
		if (totalSize == 0) {
			totalSize = receiveSize;
		}
		
		// is there a send phase?
		boolean invokeSendPhase = (send != null); 
		
		// prepare buffers
		PtpOutputStream pw = commandBuffer;
		// The shared command buffer is rewound, so transact must not run concurrently on one
		// session.
		pw.reset();
		
		// compose first packet for send phase, if any, or read phase otherwise
		int sendLength = 12; 
		// A fresh sequence number is always used on the wire. A caller-supplied transactionId only
		// changes the id handed to rawWriter's data header. Example: with two parameters,
		// sendLength is 12 + 2*4 = 20.
		long transId = nextSequence();
		if (transactionId == -1) {
			transactionId = transId;
		}
		
		if (parameters != null) {
			sendLength += parameters.length * 4;
		}
		
		// Writes the PTP USB container header: 32-bit length, 16-bit type (1 means command),
		// 16-bit operation and 32-bit transaction id, followed by the parameters.
		pw.writeUInt32(sendLength);
		pw.writeUInt16(1);
		pw.writeUInt16(operation);
		pw.writeUInt32(transId);
		
		if (parameters != null) {
			for (int written = 0; written < parameters.length; written++) {
				pw.writeUInt32(parameters[written]);
			}
		}
		
		// send command header and parameters
		if (bulkTransfer(connection, outEndpoint, pw.getBytes(), sendLength) >= 0) {
			
			// send data packet, if there is any
			if (invokeSendPhase) {
				// The data container is type 2 and repeats the operation and transaction id; the
				// whole payload is sent in one bulk transfer.
				pw = new PtpOutputStream(12 + sendSize);
				pw.writeUInt32(12 + sendSize);
				pw.writeUInt16(2);
				pw.writeUInt16(operation);
				pw.writeUInt32(transId);
				pw.write(send, 0, sendSize);
				
				if (bulkTransfer(connection, outEndpoint, pw.getBytes(), 12 + sendSize) < 0) {
					markFailed();
					if (PtpDeviceFinder.DEBUG) {
						PtpDeviceFinder.log(String.format("ERROR[%04x]: BulkTransfer/Write #2", operation));
					}
					return -3;
				}
			}
			
			// receive command result for commands without data response phase
			if (maxPacketSize == -1) {
				// Uses the IN endpoint's packet size for the first read, or 16384 if neither
				// backend answers.
				maxPacketSize = PtpDeviceFinder.isUsbHostAvailable(null) ?
						((UsbEndpoint)inEndpoint).getMaxPacketSize() :
						(PtpDeviceFinder.isNativeUsbAvailable(null) ?
						((eu.chainfire.libusb.UsbEndpoint)inEndpoint).getMaxPacketSize() : 16384);
				readBuffer = new byte[maxPacketSize];
			}
			
			int read = 0;
			
			// Retries only while a read returns exactly 0; any negative result leaves the loop and
			// fails the check below.
			do {
				read = bulkTransfer(connection, inEndpoint, readBuffer, maxPacketSize);
			} while ((read <= 0) && (read >= 0));
			
			// Fewer than 12 bytes cannot hold a container header, so the session is marked failed.
			if (read < 12) {
				markFailed();
				if (PtpDeviceFinder.DEBUG) {
					PtpDeviceFinder.log(String.format("ERROR[%04x]: BulkTransfer/Read #1 (%d < 12)", operation, read));
				}
				return -4;
			}
			
			PtpInputStream ptpInputStream = new PtpInputStream(readBuffer, (byte) 0);
			int lengthToRead = (int)ptpInputStream.readUInt32();
			int containerFormat = ptpInputStream.readUInt16();
			int responseCode = ptpInputStream.readUInt16();
			ptpInputStream.readUInt32(); // sequence number, unused
			
			// check if this is a result code
			if (containerFormat == 3) {
				// A type-3 response arriving first means there is no data phase. 0x2001 gives 0;
				// any other code is returned negated, so 0x2005 becomes -8197.
				if (responseCode == 0x2001) {
					ret = 0;
				} else {
					ret = -responseCode;
					
					if (PtpDeviceFinder.DEBUG) {
						PtpDeviceFinder.log(String.format("ERROR[%04x]: ResponseCode == %04x", operation, responseCode));
					}
				}
			} else if ((containerFormat != 2) || (invokeSendPhase)) {
				// Reached for any container type other than 2 or 3, and also for a data container
				// after a send phase, which this code does not accept.
				if (PtpDeviceFinder.DEBUG) {
					PtpDeviceFinder.log(String.format("ERROR[%04x]: Invalid container == %04x", operation, containerFormat));
				}
				ret = -6;
			} else {
				// The payload length is lengthToRead minus the 12-byte header. Example:
				// lengthToRead 100012 with receiveSize 65536 returns -8 before any data is copied.
				if (((receive != null) || (receiveStream != null) || (rawWriter != null)) && (receiveSize < lengthToRead - 12)) {
					if (PtpDeviceFinder.DEBUG) {
						PtpDeviceFinder.log(String.format("ERROR[%04x]: Data returned too large for buffer", operation));
					}
					return -8;
				}
				
				// The listener is told the full payload size before any payload bytes are written.
				if ((receiveStream != null) && (receiveStream instanceof ByteCountListener)) {
					((ByteCountListener)receiveStream).onBytesCounted(lengthToRead - 12);
				}
				
				// receiving first packet of data phase
				if (receive != null) {
					// Only the payload part of the first packet, read minus 12 bytes, is
					// delivered, at receiveOffset. rawWriter gets its data header only when that
					// first packet carries payload.
					System.arraycopy(readBuffer, 12, receive, receiveOffset, read - 12);
				} else if (receiveStream != null) {
					try {
						receiveStream.write(readBuffer, 12, read - 12);
					} catch (Exception e) {
						return -9;
					}
				} else if ((rawWriter != null) && (read - 12 > 0)) {
					if (!rawWriter.writeDataHeader(operation, transactionId, lengthToRead - 12)) {
						return -9;
					}
					if (!rawWriter.writeDataPacket(readBuffer, 12, read - 12)) {
						return -9;
					}
				}
				
				// read includes the header, so remaining counts payload bytes still to come, and
				// array0Offset counts those already delivered. Example: maxPacketSize 512 and
				// lengthToRead 100012 give remaining 99500 and array0Offset 500.
				int remaining = lengthToRead - read;
				int array0Offset = read - 12;
				int array0Processed = 0;
				
				if (remaining > 0) {
					// Starting 40 ms in the past makes the first completed request report progress
					// immediately.
					long lastPacket = SystemClock.uptimeMillis() - 40;
					
					// Status is announced only for a call starting at offset 0, so a transfer
					// split over several calls shares one status.
					if (receiveOffset == 0) {
						notifyStatus(totalSize);
					}
					
					try {
						boolean advRead = true;
						
						// remaining > 0, so array0Size >= 1
						int array0Size = remaining / 16384;
						// Rounds up to whole 16 KiB requests: 99500 bytes gives 6 full plus 1
						// partial, so 7 requests. The literal 16384 must equal bufferSize for this
						// count to match the per-request lengths.
						array0Size += (remaining % 16384 > 0 ? 1 : 0);
						
						long ms = 0;
						if (PtpDeviceFinder.DEBUG) {
							ms = SystemClock.elapsedRealtime();
							PtpDeviceFinder.log("usbRequests ENTER");
						}
						// Each pass queues up to poolSize requests. Request i targets offset
						// array0Offset + i*bufferSize with length min(bufferSize, remaining -
						// i*bufferSize); for 99500 bytes that is six of 16384 and a final one of
						// 1196.
						while ((array0Size > 0) && (advRead)) {
							if (PtpDeviceFinder.isUsbHostAvailable(null)) {
								UsbRequest usbRequests[] = new UsbRequest[Math.min(array0Size, poolSize)];
								for (int i = 0; i < usbRequests.length; i++) {
									usbRequests[i] = new UsbRequest();
									advRead &= usbRequests[i].initialize((UsbDeviceConnection)connection, (UsbEndpoint)inEndpoint);
									
									if (!advRead) {
										break;
									}
									
									TransferBuffer tb = obtainBuffer(array0Offset + i * bufferSize, Math.min(bufferSize, remaining - (i * bufferSize)));
									usbRequests[i].setClientData(tb);
									advRead &= usbRequests[i].queue(tb.data, tb.length);
									
									if (!advRead) {
										break;
									}
									
									array0Size--;
								}
								
								int usbRequestsSize = usbRequests.length;
								usbRequests = null;
								
								if (!advRead) {
									markFailed();
									if (PtpDeviceFinder.DEBUG) {
										PtpDeviceFinder.log(String.format("ERROR[%04x]: QueueTransfer/Read error", operation));
									}
									return -4;
								}

								int received = 0;
								int succ = 0;
								
								// requestWait blocks until some queued request completes. Array
								// copies place data by each buffer's own offset, which already
								// includes the first packet's payload.
								UsbRequest req = ((UsbDeviceConnection)connection).requestWait();
								while (req != null) {
									TransferBuffer tr = (TransferBuffer)req.getClientData();
									if (receive != null) {
										System.arraycopy(tr.data.array(), 0, receive, tr.offset + receiveOffset, tr.length);
									} else if (receiveStream != null) {
										try {
											receiveStream.write(tr.data.array(), 0, tr.length);
										} catch (Exception e) {
											return -9;
										}
									} else if ((rawWriter != null) && (!rawWriter.writeDataPacket(tr.data.array(), 0, tr.length))) {
										return -9;
									} else {
										// do nothing, just throw it away
									}
									
									array0Processed += tr.length;
									succ++;
									received += tr.length;
									
									recycleBuffer(tr);
									tr = null;
									// Each completed request frees its pooled buffer and closes
									// its request before the next wait.
									req.close();

									// Progress is throttled to at most one notification per 40 ms.
									if ((SystemClock.uptimeMillis() - lastPacket) > 40) {
										notifyProgress(totalSize, receiveOffset + array0Processed - 12);
										lastPacket = SystemClock.uptimeMillis();
									}
									
									// all queued requests of this batch have completed
									if (succ == usbRequestsSize) {
										// Stops once this batch's requests have all completed, so
										// no wait is issued with nothing pending.
										break;
									}
									
									req = ((UsbDeviceConnection)connection).requestWait();
								}
								
								if (req == null) {
									// A null from requestWait means a completion could not be
									// obtained, so the whole transaction is failed.
									markFailed();
									if (PtpDeviceFinder.DEBUG) {
										PtpDeviceFinder.log(String.format("ERROR[%04x]: QueueTransfer/Read error #2", operation));
									}
									return -4;
								}			
								
								// Advances past this batch; the outer loop then queues the next
								// batch using the array0Size left after the decrements.
								array0Offset += received;
								remaining -= received;
							} else if (PtpDeviceFinder.isNativeUsbAvailable(null)) {
								// The libusb branch mirrors the platform branch step for step,
								// only with the libusb request and connection types.
								eu.chainfire.libusb.UsbRequest usbRequests[] = new eu.chainfire.libusb.UsbRequest[Math.min(array0Size, poolSize)];
								for (int i = 0; i < usbRequests.length; i++) {
									usbRequests[i] = new eu.chainfire.libusb.UsbRequest();
									advRead &= usbRequests[i].initialize((eu.chainfire.libusb.UsbDeviceConnection)connection, (eu.chainfire.libusb.UsbEndpoint)inEndpoint);
									
									if (!advRead) {
										break;
									}
									
									TransferBuffer tb = obtainBuffer(array0Offset + i * bufferSize, Math.min(bufferSize, remaining - (i * bufferSize)));
									usbRequests[i].setClientData(tb);
									advRead &= usbRequests[i].queue(tb.data, tb.length);
									
									if (!advRead) {
										break;
									}
									
									array0Size--;
								}
								
								int usbRequestsSize = usbRequests.length;
								usbRequests = null;
								
								if (!advRead) {
									markFailed();
									if (PtpDeviceFinder.DEBUG) {
										PtpDeviceFinder.log(String.format("ERROR[%04x]: QueueTransfer/Read error", operation));
									}
									return -4;
								}

								int received = 0;
								int succ = 0;
								
								eu.chainfire.libusb.UsbRequest req = ((eu.chainfire.libusb.UsbDeviceConnection)connection).requestWait();
								while (req != null) {
									TransferBuffer tr = (TransferBuffer)req.getClientData();
									if (receive != null) {
										System.arraycopy(tr.data.array(), 0, receive, tr.offset + receiveOffset, tr.length);
									} else if (receiveStream != null) {
										try {
											receiveStream.write(tr.data.array(), 0, tr.length);
										} catch (Exception e) {
											return -9;
										}
									} else if ((rawWriter != null) && (!rawWriter.writeDataPacket(tr.data.array(), 0, tr.length))) {
										return -9;
									} else {
										// do nothing, just throw it away
									}
									
									array0Processed += tr.length;
									succ++;
									received += tr.length;
									
									recycleBuffer(tr);
									tr = null;
									req.close();

									if ((SystemClock.uptimeMillis() - lastPacket) > 40) {
										notifyProgress(totalSize, receiveOffset + array0Processed - 12);
										lastPacket = SystemClock.uptimeMillis();
									}

									// all queued requests of this batch have completed
									if (succ == usbRequestsSize) {
										break;
									}
									
									req = ((eu.chainfire.libusb.UsbDeviceConnection)connection).requestWait();
								}
								
								if (req == null) {
									markFailed();
									if (PtpDeviceFinder.DEBUG) {
										PtpDeviceFinder.log(String.format("ERROR[%04x]: QueueTransfer/Read error #2", operation));
									}
									return -4;
								}			
								
								array0Offset += received;
								remaining -= received;
							} else {
								// With neither backend available, the loop stops without reading
								// the remaining data.
								break;
							}
						}
						if (PtpDeviceFinder.DEBUG) {
							ms = SystemClock.elapsedRealtime() - ms;
							PtpDeviceFinder.log(String.format("usbRequests LEAVE [time=%d]", ms));
						}
					} finally {
						// Status is cleared only when this call reaches the end of totalSize.
						// Example: totalSize 300000, receiveOffset 200000 and receiveSize 100000
						// clear it. The finally block also runs on the early returns above.
						if (receiveOffset + receiveSize >= totalSize) {
							clearStatus();
						}
					}
				}
				
				// receive response
				read = bulkTransfer(connection, inEndpoint, readBuffer, 32);
				if (read <= 0) {
					do {
						read = bulkTransfer(connection, inEndpoint, readBuffer, 32);
					} while ((read <= 0) && (read >= 0));
				}
				
				if (read < 12) {
					markFailed();
					if (PtpDeviceFinder.DEBUG) {
						PtpDeviceFinder.log(String.format("ERROR[%04x]: BulkTransfer/Read #3 (%d < 12)", operation, read));
					}
					return -5;
				}
				
				ptpInputStream = new PtpInputStream(readBuffer);
				ptpInputStream.readUInt32();
				containerFormat = ptpInputStream.readUInt16();
				responseCode = ptpInputStream.readUInt16();
				ptpInputStream.readUInt32();
				
				// On success the result is the payload length from the data header, for example
				// 100000 for lengthToRead 100012.
				if ((containerFormat == 3) && (responseCode == 0x2001)) {
					// success. lengthToRead = length actually received
					ret = lengthToRead - 12;
				} else {
					if (PtpDeviceFinder.DEBUG) {
						PtpDeviceFinder.log(String.format("ERROR[%04x]: ResponseCode == %04x", operation, responseCode));
					}
					ret = -responseCode;
				}
			}
		} else {
			// The command header could not be written, so no response is awaited and the session
			// is marked failed.
			markFailed();
			if (PtpDeviceFinder.DEBUG) {
				PtpDeviceFinder.log(String.format("ERROR[%04x]: BulkTransfer/Write #1", operation));
			}
			ret = -3;
		}
		
		return ret;
	}
	
	/**
	 * Returns true if the session can be used to send commands
	 */
	@Override
	public final boolean isReady() {
		// Reflects only whether the interface is currently claimed; the failed flag is not
		// considered.
		return open;
	}

	/**
	 * Opens the device and claims its interface.
	 */
	@Override
	public final boolean prepareDevice(Context context) {
		// Opening is idempotent while open. Otherwise maxPacketSize and readBuffer are reset so
		// that the next transact sizes them for this connection.
		if (open) return true;
		
		maxPacketSize = -1;
		readBuffer = null;
		
		if (PtpDeviceFinder.isUsbHostAvailable(context)) {
			UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			try {
				connection = usbManager.openDevice((UsbDevice)device);
				open = true;
				try {
					// Passing true asks the platform to detach any kernel driver holding the
					// interface. On claim failure, open is cleared and the connection closed.
					if ((connection != null) && ((UsbDeviceConnection)connection).claimInterface((UsbInterface)usbInterface, true)) {
						return true;
					}
				} catch (Exception e) {
					PtpDeviceFinder.logException(e);
				}
				open = false;
				if (connection != null) {
					((UsbDeviceConnection)connection).close();
				}
			} catch (Exception e) {
				PtpDeviceFinder.logException(e);
			}
		} else if (PtpDeviceFinder.isNativeUsbAvailable(context)) {
			eu.chainfire.libusb.UsbManager usbManager = eu.chainfire.libusb.UsbManager.getInstance(context);
			try {
				connection = usbManager.openDevice((eu.chainfire.libusb.UsbDevice)device);
				open = true;
				try {
					if ((connection != null) && (((eu.chainfire.libusb.UsbDeviceConnection)connection).claimInterface((eu.chainfire.libusb.UsbInterface)usbInterface))) {
						return true;
					}
				} catch (Exception e) {
					PtpDeviceFinder.logException(e);
				}
				open = false;
				if (connection != null) {
					((eu.chainfire.libusb.UsbDeviceConnection)connection).close();
				}
			} catch (Exception e) {
				PtpDeviceFinder.logException(e);
			}
		}
		// Every failing path leaves connection null, so transact returns -2 and isAvailable
		// returns false.
		connection = null;
		return false;
	}
	
	
	/**
	 * Checks the USB permission for the device.
	 * 
	 * If Android UsbHost API is used the permission is requested with the given intent if needed
	 */
	@Override
	public final boolean prepareDeviceWithIntent(Context context, Intent intent) {
		// The libusb backend needs no runtime permission here, so it reports ready at once.
		if (PtpDeviceFinder.isNativeUsbAvailable(context)) {
			return true;
		} else {
			UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			if (usbManager.hasPermission((UsbDevice)device)) {
				return true;
			} else {
				// The permission result launches the given intent as an activity. The call returns
				// false, so the caller must try again after permission is granted.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
				usbManager.requestPermission((UsbDevice)device, pending);
				return false;
			}
		}
	}

	/**
	 * Returns true if the session was, at some point, prepared
	 */
	@Override
	public final boolean isAvailable() {
		// shutdown does not clear connection, so this stays true after a shutdown.
		return connection != null;
	}

	/**
	 * Get the device name (eg /dev/bus/usb/123/456)
	 */
	@Override
	public final String getName() {
		// Returns null if the device object is of neither backend's type.
		return device instanceof UsbDevice ? ((UsbDevice)device).getDeviceName() : (device instanceof eu.chainfire.libusb.UsbDevice ? ((eu.chainfire.libusb.UsbDevice)device).getDeviceName() : null);
	}

	/**
	 * Gracefully close the session. After closure its id can be reused.
	 */
	@Override
	public final boolean shutdown() {
		// The interface is released and closed only if it is still open. The finder then drops
		// this device id, and deviceId becomes 0, whenever a connection exists; false means the
		// session was never prepared.
		if (connection != null) {
			if (open) {
				if (PtpDeviceFinder.isUsbHostAvailable(null)) {
					((UsbDeviceConnection)connection).releaseInterface((UsbInterface)usbInterface);
					((UsbDeviceConnection)connection).close();
				} else if (PtpDeviceFinder.isNativeUsbAvailable(null)) {
					((eu.chainfire.libusb.UsbDeviceConnection)connection).releaseInterface((eu.chainfire.libusb.UsbInterface)usbInterface);
					((eu.chainfire.libusb.UsbDeviceConnection)connection).close();
				}
				open = false;
			}
			PtpDeviceFinder.getInstance().pruneDevices(deviceId);
			deviceId = 0;
			
			return true;
		} else {
			return false;
		}
	}
}
