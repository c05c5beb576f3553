/*
 * Runs one camera connection attempt off the UI thread and drives its progress dialog.
 * startConnect or startConnectWithConfig stores the context, session, handler and listener,
 * installs a retry runnable on the activity and calls executeAsync. onPreExecute then resets the
 * activity's failure flags and shows the dialog. doInBackground optionally joins a given Wi-Fi
 * network, starts capture and waits for the controller, and onPostExecute picks a restart, an exit
 * message or success. Dialog text changes are posted through handler, and UI listeners stop the
 * work by setting volatile flags that the polling loops read.
 */
package eu.chainfire.libdslr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

final class WifiConnectTask extends AsyncTaskCompat {
    final PTPActivity ptpActivity;

    /**
     * Stays null when onPreExecute shows no dialog (showCopyright false), which is why every
     * message runnable checks it before use.
     */
    ProgressDialog progressDialog = null;

    private Context context = null;
    /**
     * When null, no capture is started, and the attempt depends only on the Controller singleton
     * becoming ready.
     */
    DslrBinder session = null;
    private Handler handler = null;
    private DslrListener listener = null;

    /**
     * These flags are volatile because dialog listeners set them on the UI thread while
     * connectInBackground polls them on the worker thread.
     */
    volatile boolean cancelRequested = false;
    /**
     * When true at a failed finish, onPostExecute starts a Wi-Fi mode task with the same
     * wifiConfig instead of showing an error.
     */
    volatile boolean restartRequested = false;
    /**
     * When true, connectInBackground first joins the wifiConfig network; it also changes the
     * dialog text and hides the NFC button.
     */
    private volatile boolean wifiMode = false;
    /**
     * Set by ResetClickListener. After a failure it holds the worker thread until cancel, and it
     * switches the dialog to the Reset button.
     */
    volatile boolean resetRequested = false;
    /**
     * Set only by startConnectWithConfig; it changes the third and fourth startCapture arguments.
     */
    private volatile boolean hasConfig = false;
    volatile WifiConfiguration wifiConfig = null;

    WifiConnectTask(PTPActivity ptpActivity) {
        super();
        this.ptpActivity = ptpActivity;
    }

    /**
     * Replaces any open dialog, so ResetClickListener can call it again to switch text and
     * buttons; context must already be set by a start method. For example, outside Wi-Fi and reset
     * mode on API 10+ it shows "Loading ..." with Cancel and NFC. After a reset it shows "Waiting
     * for NFC tap ..." with Cancel and Reset, and in Wi-Fi mode "Connecting ..." with Cancel only.
     */
    void showDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);	    
        progressDialog.setTitle(PTPActivity.appName);
        progressDialog.setMessage(wifiMode ? "Connecting ..." : (!resetRequested ? "Loading ..." : "Waiting for NFC tap ..."));		
        progressDialog.setIndeterminate(true);		
        progressDialog.setCancelable(true);    
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new CancelClickListener(this));
        if (!resetRequested && !wifiMode && (Build.VERSION.SDK_INT >= 10)) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "NFC", new ResetClickListener(this));
        } else if (resetRequested) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Reset", new ResetButtonClickListener(this));
        }
        // The same listener class handles back/cancel, so both ways of closing set
        // cancelRequested.
        progressDialog.setOnCancelListener(new CancelClickListener(this));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns 1 once a device connected and the controller wait ended, and 0 for any failure,
     * timeout, cancel or exception.
     */
    private Integer connectInBackground() {
        try {
            if (session != null) session.cancelAutomaticShutdown(ptpActivity);

            if (wifiMode) {
                // Cleared at the start and set only when add/update fails; onPostExecute uses a
                // non-null value to choose the Wi-Fi network message.
                ptpActivity.deviceName = null;
                WifiManager wifiManager = (WifiManager)ptpActivity.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    handler.post(new EnableWifiRunnable(this));
                    // Polls every 64 ms and calls setWifiEnabled on each pass. It gives up after
                    // about 10000 ms: started at elapsed 5000, it returns 0 once the clock passes
                    // 15000, or sooner on cancel.
                    long timeoutTime = SystemClock.elapsedRealtime();
                    do {
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            break;
                        }
                        wifiManager.setWifiEnabled(true);
                        try {
                            Thread.sleep(64);
                        } catch(Exception e) {}
                        if (SystemClock.elapsedRealtime() - 10000 > timeoutTime) {
                            return 0;
                        }
                        if (cancelRequested) return 0;
                    } while (true);
                }

                handler.post(new ConfiguringWifiMessageRunnable(this));

                // A saved network with an equal SSID string is updated under its networkId;
                // otherwise the config is added. Either call yields -1 on failure.
                int networkId = -1;
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration test : configs) {
                        if (test.SSID.equals(wifiConfig.SSID)) { 
                            networkId = test.networkId;
                            break;
                        }
                    }
                }

                if (networkId == -1) {	            	
                    networkId = wifiManager.addNetwork(wifiConfig);
                } else {
                    wifiConfig.networkId = networkId;
                    networkId = wifiManager.updateNetwork(wifiConfig);
                }

                if (networkId != -1) {
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ptpActivity).edit();
                    // Records a true preference under PTP_NFC_SSID_ plus the unquoted SSID once
                    // the network is stored.
                    prefs.putBoolean(String.format("PTP_NFC_SSID_%s", PTPActivity.unquote(wifiConfig.SSID)), true).commit();

                    try {
                        Thread.sleep(512);
                    } catch(Exception e) {}

                    handler.post(new ConnectingWifiMessageRunnable(this));                

                    wifiManager.disconnect();
                    // Passing true as the second argument disables the other saved networks, so
                    // the device connects only to this one.
                    if (!wifiManager.enableNetwork(networkId, true)) {
                        PtpDeviceFinder.log("[NFC] WifiManager::enableNetwork failed");
                        return 0;
                    }
                    wifiManager.reconnect();

                    try {
                        Thread.sleep(512);
                    } catch(Exception e) {}
                    long timeoutTime = SystemClock.elapsedRealtime();
                    String infoOld = "";
                    // Finishes when the current SSID equals the config's and the supplicant state
                    // is COMPLETED. While another network is current it rescans and re-enables
                    // this one on every 64 ms pass. The limit is 60000 ms, and cancel also returns
                    // 0.
                    do {
                        WifiInfo info = wifiManager.getConnectionInfo();
                        String infoNew = 
                                "[NFC] Current net: " + 
                                        info.getSSID() + 
                                        " / " + 
                                        wifiConfig.SSID +
                                        " / " + 
                                        info.getSupplicantState().toString();
                        // Logs only when the state text changes, instead of on every 64 ms pass.
                        if (!infoNew.equals(infoOld)) {
                            PtpDeviceFinder.log(infoNew);
                            infoOld = infoNew;
                        }
                        if (info.getSSID().equals(wifiConfig.SSID)) {
                            if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                                break;
                            }
                        } else {
                            wifiManager.startScan();
                            wifiManager.enableNetwork(networkId, true);
                        }
                        try {
                            Thread.sleep(64);
                        } catch(Exception e) {}
                        if (SystemClock.elapsedRealtime() - 60000 > timeoutTime) {
                            return 0;
                        }
                        if (cancelRequested) {
                            return 0;
                        }
                    } while(true);

                    handler.post(new WaitingIpMessageRunnable(this));                
                    timeoutTime = SystemClock.elapsedRealtime();
                    do {
                        String ip = PtpIpServer.getWifiIpAddress(wifiManager);
                        PtpDeviceFinder.log("[NFC] Current IP address: " + ip);                            
                        if ((ip != null) && (!ip.equals("0.0.0.0"))) {
                            break;
                        }
                        try {
                            Thread.sleep(64);
                        } catch(Exception e) {}
                        if (SystemClock.elapsedRealtime() - 60000 > timeoutTime) {
                            return 0;
                        }
                        if (cancelRequested) {
                            return 0;
                        }
                    } while(true);
                } else {
                    PtpDeviceFinder.log("[NFC] WifiManager::add/updateNetwork failed");
                    ptpActivity.deviceName = PTPActivity.unquote(wifiConfig.SSID);	                	
                    return 0;
                }
            }

            boolean success;
            if (session != null) {
                PTPActivity.isAvailable();
                PTPActivity.onSearchStarting();
                handler.post(new SearchingMessageRunnable(this));
                // The third argument is true in Wi-Fi mode or with a config. The fourth is 8 in
                // Wi-Fi mode, 3 with a config only and 15 otherwise; a task from startConnect
                // passes false and 15.
                success = session.startCapture(handler, listener, (wifiMode || hasConfig), (wifiMode ? 8 : (hasConfig ? 3 : 15)), wifiMode);
            } else {
                // With no session there is nothing to capture, so the attempt proceeds straight to
                // waiting for the Controller.
                success = true;
            }

            if (success) {
                PTPActivity.onDeviceConnected();
                handler.post(new StorageMessageRunnable(this));
                if (session != null) {
                    // The wait ends on readiness or on cancel, and both lead to returning 1.
                    while (!session.isControllerReady() && !cancelRequested) {
                        try {
                            Thread.sleep(100);
                        } catch(Exception e) {}
                    }
                } else {
                    Controller controller = Controller.getInstance(context);
                    while (!controller.isReady() && !cancelRequested) {
                        try {
                            Thread.sleep(100);
                        } catch(Exception e) {}
                    }
                }
                return 1;
            }
        } catch(Exception e) {
            // Any exception leaves success unset and falls through to a result of 0.
            e.printStackTrace();
        }

        // After a reset, the worker stays alive in 128 ms sleeps until the user cancels.
        // onPostExecute therefore does not run yet and the NFC dialog stays open.
        if (resetRequested) {
            while (!cancelRequested) {
                try {
                    Thread.sleep(128);
                } catch(Exception e) {}
            }
        }

        return 0;
    }

    public final void startConnect(Context context, DslrBinder session, Handler handler, DslrListener listener) {
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.listener = listener;
        // Lets the activity rerun the same connection later through ConnectRetryRunnable.
        ptpActivity.launchPermissionRunnable = new ConnectRetryRunnable(this, context, session, handler, listener);        
        // The argument is ignored by doInBackground.
        executeAsync(Integer.valueOf(0));
    }

    public final void startConnectWithConfig(Context context, DslrBinder session, Handler handler, DslrListener listener, boolean wifiMode, WifiConfiguration wifiConfig) {
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.listener = listener;
        this.wifiMode = wifiMode;
        // hasConfig is always set here; wifiMode alone decides whether the network is joined
        // first.
        this.hasConfig = true;
        this.wifiConfig = wifiConfig;
        ptpActivity.launchPermissionRunnable = new WifiConnectRetryRunnable(this, context, session, handler, listener, wifiMode);        
        executeAsync(Integer.valueOf(0));
    }    

    @Override
    protected final Object doInBackground(Object ... args) {
        return connectInBackground();
    }

    @Override
    protected final void onPostExecute(Object resultObj) {
        Integer result = (Integer)resultObj;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cleared so an NFC tag read after this attempt no longer reaches this task.
        ptpActivity.onNfcTagRunnable = null; 
        if (result == 0) {
            // Failure cases are checked in priority order: restart, failed Wi-Fi join, failed
            // connection, permission, then no device at all.
            if (restartRequested) {
                // restart in Wi-Fi mode with the same configuration
                WifiConnectTask wifiConnectTask = new WifiConnectTask(ptpActivity);
                wifiConnectTask.context = context;
                wifiConnectTask.session = session;
                wifiConnectTask.handler = handler;
                wifiConnectTask.listener = listener;
                // The new task keeps hasConfig false but runs in Wi-Fi mode, so startCapture gets
                // true and 8.
                wifiConnectTask.wifiMode = true;
                wifiConnectTask.wifiConfig = wifiConfig;
                wifiConnectTask.ptpActivity.launchPermissionRunnable = new NfcConnectRetryRunnable(wifiConnectTask, context, session, handler, listener);
                wifiConnectTask.executeAsync(Integer.valueOf(0));
            } else if (ptpActivity.deviceName != null) {
                ptpActivity.showExitMessage("An NFC connection was initiated, but a connection to the Wi-Fi network [" + ptpActivity.deviceName + "] could not be established. Try going into Android's Wi-Fi settings and removing the saved network manually.");  
            } else if (ptpActivity.connectFailed) {
                ptpActivity.showExitMessage("A camera was found, but a connection could not be established. Please turn the camera off and on again.\n\nIf connecting through NFC, try using the 'Reset' button on the connection dialog. If the problem persists, or:\n\nIf connecting through Wi-Fi, on the camera try going to the Wi-Fi configuration and clear/reset/delete it.\n\nIf connecting through USB, try disconnecting and reconnecting all cables.");
            } else if (ptpActivity.permissionNeeded) {
                ptpActivity.showExitMessage("A Wi-Fi camera was found, but it was already paired with a different device, computer, or app. On the camera, try going to the Wi-Fi configuration and selecting an unconfigured set, or clear/reset/delete the current one.");
            } else {
                PTPActivity.onNoDeviceFound();
                // A user cancel with nothing found exits the app instead of showing a message.
                if (cancelRequested) {
                    ptpActivity.finish();
                    PTPService.stopPtpService(ptpActivity);
                    System.exit(0);
                } else if (!PtpDeviceFinder.isUsbAvailable(context)) {
                    // Without USB host support, the message depends on whether PtpDeviceFinder
                    // reports a USB bus directory.
                    if (PtpDeviceFinder.hasUsbBusDir()) {
                        ptpActivity.showExitMessage("No Wi-Fi device was found and your Android device is not compatible with Android's USB host API.\n\nIt has been detected that this application MAY be able to function if you ROOT your device or upgrade your firmware.\n\nEven if your device works fine with USB thumb drives, you STILL need to ROOT before this app can possibly work.");
                    } else {
                        ptpActivity.showExitMessage("No Wi-Fi device was found and your Android device is not compatible with Android's USB host API. A newer firmware for your device MAY fix the problem. \n\nThis is not something our support can help you with. Contact your device's manufacturer if needed.");
                    }
                } else {
                    ptpActivity.showExitMessage("Could not find a compatible camera on either Wi-Fi or USB. If you have a compatible camera connected, please make sure it is turned on. If it is already turned on, try waking it up by pressing the shutter button or turning it off and on again. Please make sure a memory card is present in the camera as well!");                
                }
            }
        } else {
            // A result of 1 only calls PTPActivity.isAvailable().
            PTPActivity.isAvailable();
        }
    }

    @Override
    protected final void onPreExecute() {		
        // Reset before every attempt so the messages in onPostExecute reflect only this attempt.
        ptpActivity.connectFailed = false;
        ptpActivity.permissionNeeded = false;

        AlertDialog alertDialog = ptpActivity.alertDialog;
        // The field is cleared before dismissing so the activity does not keep referring to a
        // closing dialog.
        ptpActivity.alertDialog = null;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // When showCopyright is false, no dialog or NFC tag handler is set up for this attempt.
        if (ptpActivity.showCopyright) {
            // NFC dispatch is enabled only when the task is not already joining a Wi-Fi network.
            if (!wifiMode) ptpActivity.enableNfcDispatch();
            ptpActivity.showDownloadMessageIfNeeded();
            showDialog();
            // Routes NFC tags read during this attempt to this task until onPostExecute clears it.
            ptpActivity.onNfcTagRunnable = new NfcTagRunnable(this);
        } else {
            progressDialog = null;
        }
    }
}
