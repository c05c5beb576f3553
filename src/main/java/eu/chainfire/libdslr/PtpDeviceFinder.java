/*
 * Discovers cameras reachable over USB or Wi-Fi and returns a CameraDevice for one of them. It
 * keeps every device it creates in a shared map keyed by device id, so later calls reuse them.
 * findDevice runs up to four searches in a fixed order selected by a bit mask: the Android USB
 * host API, a native USB library, a plain UDP broadcast search and an SSDP multicast search. It
 * returns as soon as a stage yields the requested device. Both USB stages build sessions through
 * createPtpDevice, and the answers of isUsbHostAvailable and isNativeUsbAvailable are cached in
 * static fields that findDevice overrides or clears between stages. Wi-Fi stages wait on receive
 * timeouts while holding a Wi-Fi lock and a multicast lock, so a call can block for several
 * seconds.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import eu.chainfire.libusb.UsbLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for finding devices we can 
 * interface with using libDSLR
 */
public final class PtpDeviceFinder {
    /**
     * Compile-time switch for all diagnostics. log() checks it itself, so the unguarded log calls
     * in the Wi-Fi searches also stay silent while it is false.
     */
    public static final boolean DEBUG = false;

    /**
     * When non-null, names a file under /mnt/sdcard. log() appends to it, and the constructor
     * deletes it so each new instance starts a fresh log.
     */
    public static final String logFileName = null;
    
    /**
     * Read by isNativeUsbAvailable only while its cached answer is null. Changing it after a
     * result has been cached takes effect once findDevice clears that cache.
     */
    public static Boolean nativeLibAllowed = true;

    /**
     * Settings (system properties) for running on one machine: libdslr.host, when set, is the address
     * that the Wi-Fi searches are sent to instead of the broadcast and multicast addresses;
     * libdslr.ssdp.port and libdslr.search.port are the ports they are sent to, and
     * libdslr.ptpip.port is the PTP/IP port. When set, PtpIpServer listens on that address and these ports
     * and announces that address as its own, while the searches here receive on ports of their own.
     * Unset, the standard addresses and ports are used.
     */
    public static final String searchHost = System.getProperty("libdslr.host");
    /**
     * Integer.getInteger falls back to the default when the property is unset or is not a valid
     * integer. 1900 is the standard SSDP port that the multicast search sends to.
     */
    public static final int ssdpPort = Integer.getInteger("libdslr.ssdp.port", 1900);
    /**
     * Port the broadcast search sends to. Without searchHost, the receiving socket in findDevice
     * binds the literal 1899 rather than this value.
     */
    public static final int searchPort = Integer.getInteger("libdslr.search.port", 1899);
    /**
     * 15740 is the registered PTP/IP port. It is declared here but not read by this class.
     */
    public static final int ptpIpPort = Integer.getInteger("libdslr.ptpip.port", 15740);

    /** The address to send a search or announcement to: the setting's, else the given one */
    static String searchAddress(String address) {
        return (searchHost != null) ? searchHost : address;
    }

    /**
     * The shared finder, created lazily by getInstance and dropped by resetInstance.
     */
    private static PtpDeviceFinder instance = null;    
    
    /**
     * Maps an Integer device id to its CameraDevice. Entries persist across findDevice calls, so a
     * device already probed is reused rather than re-created. They leave only through pruneDevices
     * or resetInstance.
     */
    private Map devices;
    
    /**
     * Tri-state cache: null means not checked yet, so the next isNativeUsbAvailable call evaluates
     * again. findDevice sets it back to null between search stages.
     */
    private static Boolean nativeUsbSupported = null;
    /**
     * Same tri-state cache for the Android USB host API. findDevice forces it to false after a
     * fruitless host search so the native route becomes eligible, then resets it to null before
     * the Wi-Fi stages.
     */
    private static Boolean usbHostSupported = null;
    
    private PtpDeviceFinder() {
        // A ConcurrentHashMap lets getDevices and pruneDevices iterate without the instance lock
        // while findDevice, which holds that lock, adds entries.
        devices = new ConcurrentHashMap();
        
        if (logFileName != null) {
            // Runs once per instance, so resetInstance followed by getInstance also starts a new
            // log file.
            new File("/mnt/sdcard/" + logFileName).delete();
        }
    }
    
    public static PtpDeviceFinder getInstance() {
        // A new finder with an empty device map is made on the first call, and again on the first
        // call after resetInstance.
        if (instance == null) {
            instance = new PtpDeviceFinder();
        }
        return instance;
    }
    
    /**
     * Builds a USB PTP session from a raw device whose type depends on the active route. It
     * expects android.hardware.usb.UsbDevice when the host API is available, and otherwise the
     * native library's UsbDevice. The caller must pass the matching type, or the cast fails.
     * Returns null when neither route is available or no interface qualifies.
     */
    private static CameraDevice createPtpDevice(Context context, Object device) {
        // The host API takes priority. The native branch runs only when the host API is reported
        // unavailable, which is also the only case in which isNativeUsbAvailable can answer true.
        if (isUsbHostAvailable(context)) {
            UsbDevice udevice = (UsbDevice)device;
            int interfacecnt = 0;
            UsbInterface iface = null;
            UsbEndpoint epIn = null;
            UsbEndpoint epOut = null;
            UsbEndpoint epEvt = null;

            interfacecnt = udevice.getInterfaceCount();
            if (DEBUG) log("- Interfaces: " + String.valueOf(interfacecnt));
            // Interfaces are tried in index order. The first one that offers all three required
            // endpoints wins, and later interfaces are not examined.
            for (int i = 0; i < interfacecnt; i++) {
                iface = udevice.getInterface(i);
                if (DEBUG) log("- Interface [" + String.valueOf(i) + "]");
                if (DEBUG) log("--- Protocol/Class/Subclass: " + String.valueOf(iface.getInterfaceProtocol()) + "/" + String.valueOf(iface.getInterfaceClass()) + "/" + String.valueOf(iface.getInterfaceSubclass()));
                // Only Still Image class interfaces, the USB class that PTP cameras use, are
                // considered.
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                    if (DEBUG) log("----- PTP interface found !");

                    // Reset for each interface, so endpoints found on an earlier, incomplete
                    // interface cannot combine with those of a later one.
                    epIn = null;
                    epOut = null;
                    epEvt = null;

                    int endpointcnt = iface.getEndpointCount();
                    if (DEBUG) log("--- Endpoints: " + String.valueOf(endpointcnt));
                    for (int j = 0; j < endpointcnt; j++) {
                        UsbEndpoint ep = iface.getEndpoint(j);
                        if (DEBUG) log("--- Endpoint [" + String.valueOf(j) + "]");
                        if (DEBUG) log("----- Direction: " + String.valueOf(ep.getDirection()));
                        if (DEBUG) log("----- Type: " + String.valueOf(ep.getType()));
                        // When an interface has several endpoints of one kind, the last one in
                        // index order is kept. For example, bulk IN endpoints at indexes 0 and 3
                        // leave epIn pointing at index 3.
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                epIn = ep;
                            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                epOut = ep;
                            }
                        } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            // Any interrupt endpoint is taken as the event endpoint, whatever its
                            // direction.
                            epEvt = ep;

                        }
                    }

                    // All three are required: bulk in and out carry commands and data, and the
                    // interrupt endpoint carries events. An interface that lacks any of them is
                    // skipped.
                    if ((epIn != null) && (epOut != null) && (epEvt != null)) {
                        if (DEBUG) log("PTP device found: " + udevice.getDeviceName() + "::" + String.valueOf(iface.getId()));
                        return new UsbPtpSession(udevice, udevice.getDeviceId(), iface, epIn, epOut, epEvt);
                    }
                }
            }
        } else if (isNativeUsbAvailable(context)) {
            // The native library's types mirror the Android ones, so this branch repeats the scan
            // above.
            eu.chainfire.libusb.UsbDevice udevice = (eu.chainfire.libusb.UsbDevice)device;
            int interfacecnt = 0;
            eu.chainfire.libusb.UsbInterface iface = null;
            eu.chainfire.libusb.UsbEndpoint epIn = null;
            eu.chainfire.libusb.UsbEndpoint epOut = null;
            eu.chainfire.libusb.UsbEndpoint epEvt = null;

            interfacecnt = udevice.getInterfaceCount();
            if (DEBUG) log("- Interfaces: " + String.valueOf(interfacecnt));
            for (int i = 0; i < interfacecnt; i++) {
                iface = udevice.getInterface(i);
                if (DEBUG) log("- Interface [" + String.valueOf(i) + "]");
                if (DEBUG) log("--- Protocol/Class/Subclass: " + String.valueOf(iface.getInterfaceProtocol()) + "/" + String.valueOf(iface.getInterfaceClass()) + "/" + String.valueOf(iface.getInterfaceSubclass()));
                // The literals mirror the constants used in the Android branch. Class 6 is Still
                // Image, endpoint type 2 is bulk and 3 is interrupt, and direction 128 is IN while
                // 0 is OUT.
                if (iface.getInterfaceClass() == 6) {
                    if (DEBUG) log("----- PTP interface found !");

                    epIn = null;
                    epOut = null;
                    epEvt = null;

                    int endpointcnt = iface.getEndpointCount();
                    if (DEBUG) log("--- Endpoints: " + String.valueOf(endpointcnt));
                    for (int j = 0; j < endpointcnt; j++) {
                        eu.chainfire.libusb.UsbEndpoint ep = iface.getEndpoint(j);
                        if (DEBUG) log("--- Endpoint [" + String.valueOf(j) + "]");
                        if (DEBUG) log("----- Direction: " + String.valueOf(ep.getDirection()));
                        if (DEBUG) log("----- Type: " + String.valueOf(ep.getType()));
                        if (ep.getType() == 2) {
                            if (ep.getDirection() == 128) {
                                epIn = ep;
                            } else if (ep.getDirection() == 0) {
                                epOut = ep;
                            }
                        } else if (ep.getType() == 3) {
                            epEvt = ep;
                        }
                    }

                    if ((epIn != null) && (epOut != null) && (epEvt != null)) {
                        if (DEBUG) log("PTP device found: " + udevice.getDeviceName() + "::" + String.valueOf(iface.getId()));
                        // The same session class as the host branch, built here from the native
                        // library's device, interface and endpoint objects.
                        return new UsbPtpSession(udevice, udevice.getDeviceId(), iface, epIn, epOut, epEvt);
                    }
                }
            }
        }
        // Reached when no USB route is available, or when no Still Image interface offers all
        // three endpoints.
        return null;
    }
    
    public static boolean hasUsbBusDir() {
        try {
            // Tests for the device-node directory that the native USB route needs. Any exception
            // from the check counts as absent.
            return new File("/dev/bus/usb").exists();
        } catch (Exception e) {
        }
        return false;
    }
    
    public static void logException(Exception e) {
        if (DEBUG) log("EXCEPTION [" + e.getClass().getName() + "]: " + e.getMessage());            
        // The stack trace prints whatever DEBUG is; only the summary line goes through log.
        e.printStackTrace();
    }
    
    private static boolean hasClass(String name) {
        try {
            // Resolving the class by name tests at run time whether the platform ships it. The
            // caught exception turns a missing class into a false result.
            Class.forName(name);
            if (DEBUG) log("Class found: " + name);
            return true;
        } catch (Exception e) {
            if (DEBUG) { log("Class not found: " + name); logException(e); }
        }
        return false;
    }
    
    public static void log(String msg) {
        if (DEBUG) {
            // The timestamp is time since boot, not wall-clock time. For example, now = 3723456 ms
            // gives 3723 whole seconds, so h = 1, m = 62 % 60 = 2, s = 3 and ms = 456, printed as
            // [01:02:03.456].
            long now = SystemClock.elapsedRealtime();
            long h = (((now / 1000) / 60) / 60);
            long m = (((now / 1000) / 60) % 60);
            long s = ((now / 1000) % 60);
            long ms = (now % 1000);
            if (logFileName != null) {
                try {
                    FileOutputStream w = new FileOutputStream("/mnt/sdcard/" + logFileName, true);
                    // The file is opened in append mode and closed for each message, and write
                    // failures are swallowed so logging cannot break the caller. A space separates
                    // timestamp and message unless the message itself begins with a bracket.
                    w.write(String.format("[%02d:%02d:%02d.%03d]%s%s\r\n", h, m, s, ms, msg.startsWith("[") ? "" : " ", msg).getBytes("US-ASCII"));
                    w.close();
                } catch (Exception e) { };
            }
            // Always goes to logcat under the libdslr tag, with the same CRLF-terminated line,
            // whether or not a log file is set.
            Log.d("libdslr", String.format("[%02d:%02d:%02d.%03d]%s%s\r\n", h, m, s, ms, msg.startsWith("[") ? "" : " ", msg));
        }
    }    
    
    /**
     * Native USB is ruled out when it is disallowed or the host API reports available at check
     * time. Otherwise it needs the library to load, a su binary and the USB bus directory. The
     * result is cached until findDevice clears it.
     */
    public static boolean isNativeUsbAvailable(Context context) {
        if (nativeUsbSupported == null) {
            if (!nativeLibAllowed || isUsbHostAvailable(context)) {
                nativeUsbSupported = false;
            } else {
                // Evaluation short-circuits: the su binary and the bus directory are checked only
                // if the library loads.
                nativeUsbSupported = UsbLoader.load() && isRooted() && hasUsbBusDir();
            }
        }
        return nativeUsbSupported;        
    }
    
    public static boolean isUsbAvailable(Context context) {
        // True if either USB route can be used. The host check runs first and fills the cache that
        // the native check reads.
        return (isUsbHostAvailable(context) || isNativeUsbAvailable(context));
    }
    
    public static boolean isUsbHostAvailable(Context context) {
        // Computed once and cached. findDevice resets or overrides it between searches, so later
        // calls may check again.
        if (usbHostSupported == null) {
            PackageManager pm = null;
            try {
                pm = context.getPackageManager();
            } catch (Exception e) {
            }
            // Without a PackageManager, the feature test is skipped and the class checks alone
            // decide. Every listed class must resolve for the host API to count as available.
            usbHostSupported = (
                (pm == null ? true : pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) &&
                hasClass("android.hardware.usb.UsbAccessory") &&
                hasClass("android.hardware.usb.UsbConstants") &&
                hasClass("android.hardware.usb.UsbDevice") &&
                hasClass("android.hardware.usb.UsbDeviceConnection") &&
                hasClass("android.hardware.usb.UsbEndpoint") &&
                hasClass("android.hardware.usb.UsbInterface") &&
                hasClass("android.hardware.usb.UsbManager") &&
                hasClass("android.hardware.usb.UsbRequest")
            );
        }
        return usbHostSupported;        
    }
    
    private static boolean isRooted() {
         try {
             // Root is inferred only from a su binary in one of three common locations. The native
             // route requires it.
             return (
                 new File("/sbin/su").exists() || 
                 new File("/system/bin/su").exists() || 
                 new File("/system/xbin/su").exists()
             );
         } catch(Exception e) {
         }
         return false;
    }
    
    /**
     * Drops the shared instance, and with it the list of devices found so far.
     */
    public static void resetInstance() {
        // The next getInstance creates a fresh finder. CameraDevice objects already handed out are
        // left as they are.
        instance = null;
    }

    /**
     * Finds a device to connect to. USB searches finish right away, but Wi-Fi searches wait for
     * their receive timeouts, during which this method blocks, so call it from a background thread.
     * 
     * If the preferred device is not found, null may be returned even though other devices were
     * found. Use 0 as preferred to get the first device found.
     * 
     * @param context A valid Context
     * @param preferred
     *            A previous CameraDevice.getDeviceId() result, to try to return the same device as
     *            before. Use 0 if you don't care.
     * @param searches
     *            The searches to run: 1 Android USB host API, 2 native USB library,
     *            4 Wi-Fi broadcast, 8 SSDP.
     * @param useForSelf
     *            Whether smartphone-mode cameras get the settings cache without a connection type
     * @param uuidMismatch
     *            Its first element is set when a camera's UUID doesn't match the expected one
     * @return The device found, or null. Found devices are kept and returned again by later calls.
     */
    public final synchronized CameraDevice findDevice(Context context, int preferred, int searches, boolean useForSelf, boolean[] uuidMismatch) {
        // Holds the device to return. Once it is set, later matches are still cached but do not
        // replace it.
        CameraDevice cameradevice;
        WifiManager.MulticastLock multicastlock;
        WifiManager.WifiLock wifilock;
        WifiManager wifimanager;

        cameradevice = null;

        wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // From API 12 (HONEYCOMB_MR1) on, the numeric mode 3 requests a high-performance lock.
        // Older releases get the plain full lock, mode 1.
        wifilock = wifimanager.createWifiLock(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
            3 : // WifiManager.WIFI_MODE_FULL_HIGH_PERF : 
            1  // WifiManager.WIFI_MODE_FULL : 
        ), "DSLR Controller Wi-Fi Lock");
        multicastlock = wifimanager.createMulticastLock("DSLR Controller Wi-Fi Multicast Lock");
        // Both locks are held for the whole call, USB-only searches included, and released in the
        // finally block. The multicast lock lets the device receive the broadcast and SSDP
        // replies.
        wifilock.acquire();
        multicastlock.acquire();

        try {
            // Bits 1 and 2 select the USB searches. The isUsbAvailable check skips both when
            // neither route is usable.
            if ((searches & 3) != 0) {
                if (PtpDeviceFinder.isUsbAvailable(context)) {

                    if ((searches & 1) != 0) {
                        // The host search needs both bit 1 and an available host API. Otherwise
                        // control passes straight to the native attempt.
                        if (PtpDeviceFinder.isUsbHostAvailable(context)) {
                            if (DEBUG) log("Using Android USB host API");
    
                            UsbManager usbmanager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                            if (null != usbmanager) {
                                // getDeviceList returns a map keyed by device name. Its keys are
                                // copied first, so the loop below works on a stable list.
                                HashMap<String, UsbDevice> hashmap = usbmanager.getDeviceList();
    
                                if (hashmap != null) {
                                    ArrayList<String> keys = new ArrayList<String>();
                                    boolean retry = true;
                                    // copy the keys, starting over when the list changes meanwhile
                                    while (retry) {
                                        try {
                                            // Cleared on each try, so a restarted copy holds no
                                            // keys left from the failed attempt.
                                            keys.clear();
                                            String key = null;
                                            for (Iterator iterator = hashmap.keySet().iterator(); iterator.hasNext(); ) { 
                                                key = (String) iterator.next();
                                                keys.add(key);
                                            }
                                            // Reached only when a full pass finished without
                                            // ConcurrentModificationException. A thrown exception
                                            // leaves retry true, and the copy starts over.
                                            retry = false;
                                        } catch (ConcurrentModificationException e) { }
                                    }
                                    Iterator keyIterator = keys.iterator();
                                    while (keyIterator.hasNext()) {
                                        String key = (String) keyIterator.next();
                                        // A key removed since the copy gives null here, and that
                                        // device is skipped below.
                                        UsbDevice usbdevice = (UsbDevice)hashmap.get(key);
                                        
                                        // From Lollipop on, a listed device is used without
                                        // checking its node. Earlier releases also require the
                                        // file named by getDeviceName to exist.
                                        boolean exists = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                                        if (!exists && (usbdevice != null)) {
                                            // before Lollipop, only devices with a node in /dev are used
                                            exists = new File(usbdevice.getDeviceName()).exists();
                                        }
                                        
                                        if ((usbdevice != null) && DEBUG) { 
                                            log("Device: [unchecked] [" + usbdevice.getDeviceName() + "]");
                                        }
    

                                        if ((usbdevice == null) || !exists) {
                                            if ((usbdevice != null) && DEBUG) { 
                                                log("Device: [unchecked] [" + usbdevice.getDeviceName() + "] doesn't exist");
                                            }

                                            continue;
                                        } 
                                        
                                        if (DEBUG) { 
                                            log("Device: " + key + " [" + usbdevice.getVendorId() + "::" + usbdevice.getProductId() + "::" + usbdevice.getDeviceId() + "]");
                                        }
    
                                        // Permission is only logged; the session is built whether
                                        // or not it was granted.
                                        if (usbmanager.hasPermission(usbdevice)) {
                                            if (DEBUG) { 
                                                log("- Permission: Yes");
                                            }
                                        } else {
                                            if (DEBUG) { 
                                                log("- Permission: No");
                                            }
                                        }

                                        if (DEBUG) { 
                                            log("- Name: " + usbdevice.getDeviceName());
                                        }
                                        if (DEBUG) { 
                                            log("- Protocol/Class/Subclass: " + String.valueOf(usbdevice.getDeviceProtocol()) + "/" + String.valueOf(usbdevice.getDeviceClass()) + "/" + String.valueOf(usbdevice.getDeviceSubclass()));
                                        }
    
                                        // Looked up by usbdevice.getDeviceId() but stored under
                                        // found.getDeviceId(), so reuse depends on the session
                                        // reporting the same id. A device that was probed before
                                        // skips createPtpDevice.
                                        CameraDevice found = (CameraDevice)devices.get(Integer.valueOf(usbdevice.getDeviceId()));
                                        if (found == null) {
                                            // Returns null for a device without a suitable PTP
                                            // interface. Such devices are not cached and are
                                            // probed again on every call.
                                            found = createPtpDevice(context, usbdevice);
                                            if (found != null) {
                                                devices.put(Integer.valueOf(found.getDeviceId()), found);
                                            }
                                        }
    
                                        if (found != null) {
                                            if (DEBUG) { 
                                                log("PTP device found (Android USB host API)");
                                            }
    
                                            // With preferred 0, the first PTP device in the copied
                                            // key order wins; otherwise only the device whose id
                                            // equals preferred. The loop still runs to the end, so
                                            // every PTP device is cached for getDevices.
                                            if ((cameradevice == null) && 
            
                                                ((preferred == found.getDeviceId()) 
                                                || (preferred == 0))
                                            ) {
                                                cameradevice = found;
                                            }
    
                                        }
                                    }
                                }
                            } else {
                                if (DEBUG) log("PTP device not found (UsbManager == null ?!)");
                            }
                        }
                    }

                    // Reached even when the mask skipped the host search. Forcing usbHostSupported
                    // to false and clearing nativeUsbSupported makes isNativeUsbAvailable check
                    // again without being blocked by the host result.
                    if (cameradevice == null) {
                        usbHostSupported = false;
                        nativeUsbSupported = null;
    
                        if ((searches & 2) != 0) {
                            if (PtpDeviceFinder.isNativeUsbAvailable(context)) {
                                if (DEBUG) { 
                                    log("Using native code USB host library");
                                }
    
                                eu.chainfire.libusb.UsbManager usbmanager = eu.chainfire.libusb.UsbManager.getInstance(context);
                                if (null != usbmanager) {
                                    // Waits 250 ms before listing devices through the native
                                    // library; an interrupted sleep is ignored.
                                    try { Thread.sleep(250); } catch (Exception e) { }
                                    HashMap<String, eu.chainfire.libusb.UsbDevice> hashmap = usbmanager.getDeviceList();
        
                                    if (hashmap != null) { 
                                        ArrayList<String> keys = new ArrayList<String>();
                                        boolean retry = true;
                                        for (; retry; ) {
                                            try {
                                                keys.clear();
                                                for (Iterator iterator = hashmap.keySet().iterator(); iterator.hasNext(); ) { 
                                                    String key = (String) iterator.next();
                                                    keys.add(key);
                                                }
                                                retry = false;
                                            } catch (ConcurrentModificationException e) { }
                                        }
    
                                        Iterator keyIterator = keys.iterator();
                                        while (keyIterator.hasNext()) {
                                            String key = (String) keyIterator.next();
                                            eu.chainfire.libusb.UsbDevice usbdevice = (eu.chainfire.libusb.UsbDevice)hashmap.get(key);
    
                                            // Unlike the host branch, the device node must exist
                                            // on every Android version.
                                            if ((usbdevice != null) && new File(usbdevice.getDeviceName()).exists()) {
    
                                                if (DEBUG) { 
                                                    log("Device: " + key + " [" + usbdevice.getVendorId() + "::" + usbdevice.getProductId() + "::" + usbdevice.getDeviceId() + "]");
                                                }
    
                                                // Called once for each listed device whose node
                                                // exists, before its interfaces are read.
                                                eu.chainfire.libusb.UsbManager.requestPermission();
    
                                                if (DEBUG) { 
                                                    log("- Permission: Yes");
                                                }
    
                                                if (DEBUG) { 
                                                    log("- Name: " + usbdevice.getDeviceName());
                                                }
                                                if (DEBUG) { 
                                                    log("- Protocol/Class/Subclass: " + String.valueOf(usbdevice.getDeviceProtocol()) + "/" + String.valueOf(usbdevice.getDeviceClass()) + "/" + String.valueOf(usbdevice.getDeviceSubclass()));
                                                }
     
                                                // Uses the same map and the same id-based reuse as
                                                // the host branch.
                                                CameraDevice found = (CameraDevice)devices.get(Integer.valueOf(usbdevice.getDeviceId()));
                                                if (found == null) {
                                                    found = createPtpDevice(context, usbdevice);
                                                    if (found != null) {
                                                        devices.put(Integer.valueOf(found.getDeviceId()), found);
                                                    }
                                                }
    
                                                if (found != null) {
    
                                                    if (DEBUG) { 
                                                        log("PTP device found (Native code USB host library)");
                                                    }
    
                                                    if ((cameradevice == null) && 
    
                                                        ((preferred == found.getDeviceId()) 
                                                        || (preferred == 0))
                                                    ) {
                                                        cameradevice = found;
                                                    }
    
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (DEBUG) log("PTP device not found (UsbManager == null ?!)");
                                }
                            }
                        }    

                    }
                    
                }
            }
            
            // A USB device ends the call here, before either Wi-Fi search starts.
            if (cameradevice != null) {
                return cameradevice;
            }
            
            // Clears both USB caches, undoing the forced false, so the next call checks again.
            usbHostSupported = null;
            nativeUsbSupported = null;
    
            // Bit 4 selects the broadcast search: one text request, then replies are collected
            // until 5 seconds pass without one.
            if ((searches & 4) != 0) { 

                if (cameradevice == null) {
    
                    try {
                        // Requests are CRLF-terminated header lines closed by an empty line, and
                        // replies are parsed with the same framing below.
                        byte searchPacket[] = "DSLRCONTROLLER/1.0\r\nSTATUS:SEARCH\r\n\r\n".getBytes("US-ASCII");
    
                        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        // Only the first address returned by getBroadcastAddresses is used.
                        String broadcast = PtpIpServer.getBroadcastAddresses(wifi)[0];
                        
                        // log() does nothing while DEBUG is false, so this unguarded call is
                        // silent then.
                        log("BROADCAST: " + broadcast);
                        
                        byte buffer[] = new byte[512];
                        // Without searchHost, the socket binds 1899 to receive replies there; with
                        // it, port 0 lets the system choose a free port.
                        DatagramSocket datagramsocket = new DatagramSocket(searchHost != null ? 0 : 1899);
                        try {
                            datagramsocket.setBroadcast(true);
                            // The timeout applies to each receive, so every reply restarts the
                            // 5-second wait. SocketTimeoutException is an IOException, so a
                            // timeout ends the loop below.
                            datagramsocket.setSoTimeout(5000);
                                                    
                            try {
                                // A failed send is swallowed, and the loop then just waits out its
                                // timeout.
                                datagramsocket.send(new DatagramPacket(searchPacket, searchPacket.length, InetAddress.getByName(searchAddress(broadcast)), searchPort));
                            } catch (Exception e) {
                                if (DEBUG) e.printStackTrace();
                            }
                            
                            if (DEBUG) log("BROADCAST: Sent search packet");
                            
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            boolean receiving = true;
                            for (; receiving; ) {
                                try {
                                    log("BROADCAST: Receive ...");
                                    // Restores the packet's length to the full 512 bytes, since
                                    // each receive shrinks it to the last reply's size.
                                    packet.setData(buffer);
                                    datagramsocket.receive(packet);
                                    receiving = true;
                                } catch (IOException e) {
                                    log("- " + e.getClass().getName() + ": " + e.getMessage());
                                    receiving = false;
                                }
                                
                                if (receiving) {
                                    
                                    if (DEBUG) log("BROADCAST: Packet received (" + packet.getLength() + ")");
        
                                    String protocolLine = null;
                                    String statusLine = null;
                                    String hostLine = null;
                                    String manufacturerLine = null;
                                    String modelLine = null;
        
                                    // Decodes only the received length, so bytes left over from an
                                    // earlier, longer reply are ignored.
                                    String text = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");

                                    if (DEBUG) log(text);

                                    // Splits the reply on CRLF. Text after the last CRLF is
                                    // ignored, and for each header only the first matching line is
                                    // kept.
                                    while ((text != null) && text.contains("\r\n")) {
                                        String line;
        
                                        line = text.substring(0, text.indexOf("\r\n"));
        
                                        if ((protocolLine == null) && line.contains("DSLRCONTROLLER/")) {
                                            protocolLine = line;
                                        }
                                        if ((statusLine == null) && line.startsWith("STATUS:")) {
                                            statusLine = line;
                                        }
                                        if ((hostLine == null) && line.startsWith("HOST:")) {
                                            hostLine = line;
                                        }
                                        if ((manufacturerLine == null) && line.startsWith("MANUFACTURER:")) {
                                            manufacturerLine = line;
                                        }
                                        if ((modelLine == null) && line.startsWith("MODEL:")) {
                                            modelLine = line;
                                        }
                                         
                                        // Drops the consumed line together with its two-byte CRLF.
                                        text = text.substring(text.indexOf("\r\n") + 2);
                                    }
        
                                    // Only replies that announce HELLO and include a protocol line
                                    // and a HOST line count. A received copy of the search itself
                                    // carries STATUS:SEARCH and fails here.
                                    if ((protocolLine != null) && (statusLine != null) && statusLine.contains("HELLO") && (hostLine != null)) {
                                        
                                        
                                        // Offsets 5, 13 and 6 are the lengths of the HOST:,
                                        // MANUFACTURER: and MODEL: prefixes, so "MODEL: X1" yields
                                        // "X1". Manufacturer and model fall back to Unknown and
                                        // are only logged.
                                        String ip = hostLine.substring(5).trim();
                                        String man = (manufacturerLine == null ? "Unknown" : manufacturerLine.substring(13).trim());
                                        String mod = (modelLine == null ? "Unknown" : modelLine.substring(6).trim());

                                        if (DEBUG) log("BROADCAST: Device found @ " + ip + " [" + man + ":" + mod + "]");

                                        // cache key of the Wi-Fi device
                                        CameraDevice found = (CameraDevice)devices.get(Integer.valueOf(302781188));
                                        // The lookup uses a fixed key while the put uses
                                        // found.getDeviceId(), so the cached connection is reused
                                        // only when the two agree. A reused connection keeps its
                                        // first address, and this reply's HOST is ignored.
                                        if (found == null) {
                                            // In this search a new connection is always of type
                                            // WIFI_SELF, using that type's settings cache.
                                            found = new PtpIpWifiConnection(context, ip, ConnectionType.WIFI_SELF, SettingsCache.getCache(context, ConnectionType.WIFI_SELF));
                                            devices.put(Integer.valueOf(found.getDeviceId()), found);
                                        }
        
                                        if (found != null) {
        
                                            if (DEBUG) { 
                                                log("PTP device found (IP)");
                                            }
        
                                            if (cameradevice == null) { 
                                                if ((preferred == found.getDeviceId()) || (preferred == 0)) {
                                                    cameradevice = found;
                                                    // Stops listening once the wanted device is chosen;
                                                    // otherwise replies are read until the timeout.
                                                    receiving = false;
                                                }
                                            }
        
                                        }
                                    } 
        
                                }
                            }
                        } finally {
                            // Runs on every exit from the receive loop, exceptions included, so
                            // the port is free again for the next call.
                            datagramsocket.close();
                        }
                    
                    } catch(Exception e) {
                        // Any failure, such as the socket failing to bind, abandons only this
                        // search, and control falls through to SSDP.
                        if (DEBUG) e.printStackTrace();
                    }
                }
    
            }
    
            // A device from the broadcast search ends the call before SSDP runs.
            if (cameradevice != null) {
                return cameradevice;
            }
    
            // Leaves both USB caches unchecked, so the next call evaluates them again.
            usbHostSupported = null;
            nativeUsbSupported = null;

            // Bit 8 selects SSDP: two M-SEARCH requests, one per service type, go to the standard
            // SSDP multicast group or to searchHost. MX:1 asks devices to answer within one
            // second.
            if ((searches & 8) != 0) { 

                if (cameradevice == null) {
                    try {
                        byte wftSearchPacket[] = "M-SEARCH * HTTP/1.1\r\nHost:239.255.255.250:1900\r\nST:urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\nMan:\"ssdp:discover\"\r\nMX:1\r\n\r\n".getBytes("US-ASCII");
                        byte smartphoneSearchPacket[] = "M-SEARCH * HTTP/1.1\r\nHost:239.255.255.250:1900\r\nST:urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1\r\nMan:\"ssdp:discover\"\r\nMX:1\r\n\r\n".getBytes("US-ASCII");
                        byte buffer[] = new byte[512];
                        // Same port choice as the broadcast search: 1900 normally, or a
                        // system-chosen port when searchHost is set.
                        MulticastSocket multicastsocket = new MulticastSocket(searchHost != null ? 0 : 1900);
                        try {
                            multicastsocket.setBroadcast(true);
                            // Sends the multicast through the interface found by PtpIpServer when
                            // there is one; otherwise the system default applies.
                            NetworkInterface networkinterface = PtpIpServer.findNetworkInterface();
                            if (networkinterface != null) {
                                multicastsocket.setNetworkInterface(networkinterface);
                            }
                            // As in the broadcast search, listening ends after 5 seconds without a
                            // reply or once the wanted device is chosen.
                            multicastsocket.setSoTimeout(5000);
                            multicastsocket.send(new DatagramPacket(wftSearchPacket, wftSearchPacket.length, InetAddress.getByName(searchAddress("239.255.255.250")), ssdpPort));
                            multicastsocket.send(new DatagramPacket(smartphoneSearchPacket, smartphoneSearchPacket.length, InetAddress.getByName(searchAddress("239.255.255.250")), ssdpPort));
                            if (DEBUG) { 
                                log("SSDP: Sent search packet");
                            }


                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            boolean receiving = true;
                            for (; receiving; ) {
                                try {
                                    packet.setData(buffer);
                                    multicastsocket.receive(packet);
                                    receiving = true;
                                } catch (IOException e) {
                                    receiving = false;
                                }

                                // Declared outside the if but reset for every packet, so headers
                                // never carry over between replies.
                                String statusLine;
                                String locationLine;
                                String stLine;
                                String text;
                                if (receiving) {
                                    if (DEBUG) { 
                                        log("SSDP: Packet received");
                                    }

                                    statusLine = null;
                                    locationLine = null;
                                    stLine = null;

                                    // Decodes only the bytes of this reply.
                                    text = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
            
                                    String line;
                                    // Header matching is case-sensitive and expects exactly one
                                    // space after the colon, as in "Location: " and "ST: ".
                                    // Headers spelled any other way are not recognised.
                                    while (text.contains("\r\n")) {
                                        line = text.substring(0, text.indexOf("\r\n"));
                                        if (DEBUG) { 
                                            log(line);
                                        }
            
                                        if ((statusLine == null)
                                            && line.startsWith("HTTP/1.")) {
                                            statusLine = line;
                                        }
                                        if ((locationLine == null)
                                            && line.startsWith("Location: ")) {
                                            locationLine = line;
                                        }
                                        if ((stLine == null)
                                            && line.startsWith("ST: ")) {
                                            stLine = line;
                                        }
            
                                        text = text.substring(text.indexOf("\r\n") + 2);
                                    }
            
                                    // Accepts only a 200 OK reply that gives a location and whose
                                    // ST names one of the two service types searched for.
                                    if ((statusLine != null)
                                        && statusLine.contains("200 OK")
                                        && (locationLine != null)
                                        && (stLine != null)
                                        && (stLine.contains("urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1") 
                                        || stLine.contains("urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1"))) {
            
                                        if (DEBUG) { 
                                            log("SSDP: Device found: [" + locationLine + "]");
                                        }
            
                                        // The answering service type decides the connection type
                                        // chosen below.
                                        boolean smartphone = stLine.contains("ICPO-SmartPhone");
                                        // "location: " has the same length as the matched
                                        // "Location: " prefix, so this substring removes exactly
                                        // that prefix.
                                        Uri uri = Uri.parse(locationLine.substring("location: ".length()).trim());
            
                                        // getPort gives -1 when the URL has no port, and http and
                                        // https then fall back to 80 and 443. Any other scheme
                                        // without a port keeps -1.
                                        int port = uri.getPort();
                                        if ((port == -1) && uri.getScheme().equals("http")) port = 80;
                                        if ((port == -1) && uri.getScheme().equals("https")) port = 443;
                                        
                                        // Opens a connection to the location URL's host and port
                                        // to fetch the device description.
                                        Socket socket = SocketConnector.connect(InetAddress.getByName(uri.getHost()), port, 2500);
                                        try {
                                            if (socket.isConnected()) {
                                                CameraDevice found;
            
                                                if (DEBUG) log("SSDP: DeviceDesc connection");
                                                // A plain HTTP/1.1 GET for the URL's path. The
                                                // response, headers included, is read raw below.
                                                socket.getOutputStream().write(("GET " + uri.getPath() +  " HTTP/1.1\r\nUser-Agent: wsCDeviceDetector\r\nHost: " + uri.getHost() + ":" + String.valueOf(port) + "\r\nCache-Control: no-cache\r\n\r\n").getBytes("UTF-8"));
            
                                                byte[] response = new byte[16384];
                                                int bytesRead = 0;
                                                int read;
                                                InputStream stream = socket.getInputStream();
            
                                                // read the device description until it ends or the camera closes the connection
                                                while ((bytesRead < response.length) && !new String(response, 0, bytesRead, "UTF-8").contains("</root>") && (read = stream.read(response, bytesRead, response.length - bytesRead)) >= 0) {
                                                    // Reading stops at end of stream, at a full
                                                    // 16384-byte buffer, or once "</root>" has arrived.
                                                    // The whole buffer is decoded again before each read
                                                    // to look for that tag.
                                                    bytesRead += read;
                                                }
            
                                                String description = new String(response, 0, bytesRead, "UTF-8");
                                                if (DEBUG) { 
                                                    log(description);
                                                }
        
                                                // A modelName element must be present for the device
                                                // to be accepted, though its value is only logged.
                                                if (description.contains("<modelName>")) {
                                                    String rest = description.substring(description.indexOf("<modelName>") + "<modelName>".length());
                                                    if (rest.contains("</modelName>")) {
                                                        String model = rest.substring(0, rest.indexOf("</modelName>"));
                                                        if (DEBUG) { 
                                                            log("Model: [" + model + "]");
                                                        }
        
                                                        boolean matchuuid = true;
                                                        ConnectionType ctype;
                                                        PtpConnection cache;
                                                        // WFT cameras always get their own type's cache;
                                                        // only smartphone mode depends on useForSelf.
                                                        if (smartphone) {
                                                            ctype = ConnectionType.WIFI_SMARTPHONE;
                                                            cache = SettingsCache.getCache(context, (useForSelf ? null : ctype));
                                                        } else {
                                                            ctype = ConnectionType.WIFI_WFT;
                                                            cache = SettingsCache.getCache(context, ctype);
                                                        }
        
                                                        // The UUID check runs only when the description
                                                        // contains an X_targetId element. Without one, or
                                                        // with a value not 36 characters long, matchuuid
                                                        // stays true.
                                                        if (description.contains("<ns:X_targetId")) {
                                                            rest = description.substring(description.indexOf("<ns:X_targetId") + "<ns:X_targetId".length());
                                                            if (rest.contains("<")) {
                                                                // Keeps the element's attributes and text up to the
                                                                // next tag, so the value can be found after
                                                                // ">uuid:".
                                                                rest = rest.substring(0, rest.indexOf("<"));
                                                                if (rest.contains(">uuid:")) {
                                                                    String uuid = rest.substring(rest.indexOf(">uuid:") + ">uuid:".length());
                                                                    // 36 is the length of a UUID in its usual hyphenated
                                                                    // text form.
                                                                    if (uuid.length() == 36) {
                                                                        // Only the last 18 characters are compared: the
                                                                        // hyphen-led fourth and fifth groups, such as
                                                                        // "-89AB-0123456789AB". Upper-casing with
                                                                        // Locale.ENGLISH keeps the comparison
                                                                        // case-insensitive under any default locale.
                                                                        String uuidSuffix = uuid.substring(18).toUpperCase(Locale.ENGLISH);
                                                                        // The expected value comes from the settings cache
                                                                        // chosen above. With useForSelf, a smartphone-mode
                                                                        // camera is checked against the UUID of the
                                                                        // null-type cache.
                                                                        String expectedSuffix = cache.getUuid().substring(18).toUpperCase(Locale.ENGLISH);
        
                                                                        // Also logged through log(), so it is silent unless
                                                                        // DEBUG is set.
                                                                        log("Expected UUID: [" + uuid + "][" + uuidSuffix + "][" + expectedSuffix + "]");
        
                                                                        if (uuidSuffix.equals("-0001-FFFFFFFFFFFF")) {
                                                                            // no specified UUID, letting all match 
                                                                            matchuuid = true;
                                                                        } else {
                                                                            // Any other suffix must equal the expected one
                                                                            // exactly. A mismatch sets uuidMismatch[0] below.
                                                                            matchuuid = (uuidSuffix.equals(expectedSuffix));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
        
                                                        if (matchuuid) {
                                                            // cache key of the Wi-Fi device
                                                            found = (CameraDevice)devices.get(Integer.valueOf(302781188));
                                                            // Uses the same fixed lookup key as the broadcast
                                                            // search. A cached hit keeps its original host, type
                                                            // and cache, whatever this reply announced.
                                                            if (found == null) {
                                                                // Connects to the location URL's host, not to the
                                                                // sender of the SSDP reply.
                                                                found = new PtpIpWifiConnection(context, uri.getHost(), ctype, cache);
                                                                devices.put(Integer.valueOf(found.getDeviceId()), found);
                                                            }
                                                        } else {
                                                            found = null;
                                                            // Only ever set to true here and never cleared, so
                                                            // the caller must reset it before each call to read
                                                            // it per call.
                                                            uuidMismatch[0] = true;
                                                        }
        
                                                        if (found != null) {
                                                            if (DEBUG) { 
                                                                log("PTP device found (IP)");
                                                            }
        
                                                            if (cameradevice == null) { 
                                                                if ((preferred == found.getDeviceId()) || (preferred == 0)) {
                                                                    cameradevice = found;
                                                                    // Stops listening once the wanted device is chosen.
                                                                    receiving = false;
                                                                }
                                                            }
                                                        }
        
                                                    }
        
                                                }
                                            }
                                        } finally {
                                            // Closes the description connection for every accepted
                                            // reply, whether or not a device was made from it.
                                            socket.close();
                                        }
            
                                    }
            
                                }
            
                            }
                        } finally {
                            // Runs on every exit, so port 1900 is freed for the next search.
                            multicastsocket.close();
                        }
                    } catch (Exception e) {
                        // Errors end the SSDP search, and the method returns whatever cameradevice
                        // holds at that point.
                        if (DEBUG) e.printStackTrace();
                    }
                }
            }

        } finally {
            // the locks are released on every way out
            try {
                // Each release is guarded separately, so a failure on the Wi-Fi lock does not
                // leave the multicast lock held.
                wifilock.release();
            } catch (Exception e) {
            }
            try {
                multicastlock.release();
            } catch (Exception e) {
            }
        }
        
        if (DEBUG) {
            if (cameradevice == null) {
                log("PTP device not found");
            }
        }
        // Reached only after the Wi-Fi stages have run or been skipped, with no earlier stage
        // having returned a device.
        return cameradevice;
    }
    
    /**
     * Returns a list of all devices found up to this point, including ones that are
     * no longer ready.
     */
    public final ArrayList getDevices() {
        // Builds a new list on each call, so changing it does not alter the map. Order follows the
        // map's iteration order.
        ArrayList arraylist = new ArrayList();
        Iterator iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            arraylist.add(entry.getValue());
        }

        return arraylist;
    }

    /**
     * Removes the devices that are no longer ready from the internal list, only the one with the
     * given id, or all of them when 0 is passed. getDevices() will then return a smaller list.
     */
    public final void pruneDevices(int preferred) {
        // Keys are collected first and removed afterwards, so the map is not changed during the
        // key scan.
        ArrayList arraylist = new ArrayList();
        Iterator iterator = devices.keySet().iterator();
        while (iterator.hasNext()) {
            Integer integer = (Integer)iterator.next();
            // With 0 every entry is checked; otherwise only the entry keyed by the given id. For
            // example, pruneDevices(7) removes device 7 only if its isReady() is false.
            if (integer.intValue() == preferred || preferred == 0) {
                if (!((CameraDevice)devices.get(integer)).isReady()) {
                    arraylist.add(new Integer(integer.intValue()));
                }
            }
        }
        
        // The loop body is empty; its update clause removes each collected key. A key already
        // removed elsewhere has nothing left to remove.
        for (Iterator iterator1 = arraylist.iterator(); iterator1.hasNext(); devices.remove((Integer)iterator1.next())) { }
    }
}
