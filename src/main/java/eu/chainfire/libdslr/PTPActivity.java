/*
 * Base activity for camera control. It binds to PTPService in onStart, registers itself for every
 * camera callback on the first device reported, and shows progress, error and exit dialogs from
 * those callbacks. The session is torn down in onStop only when the activity is finishing, and
 * always in onDestroy; teardown schedules a service shutdown and reenables the keyguard it
 * disabled. While resumed, it can take NFC foreground dispatch for tags with three custom URI
 * schemes. A tag's Wi-Fi details become nfcWifiConfig, and a response record is written back to
 * the tag.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PTPActivity
extends Activity
implements DslrListener,
CaptureCountdownCallback, BusyCallback, CaptureStateCallback, CommunicationErrorCallback, DeviceCheckCallback, ConnectionStateCallback, FocusStateCallback, AfPointsCallback, CameraStateCallback, ObjectAddedCallback, PropertyValueCallback, PtpEventListener {

	/** Application title */
	protected static String appTitle = "";
	/** Application name */
	protected static String appName = "";
	/** Application copyright */
	protected static String appCopyright = "";
	/** Message handler */
	protected Handler handler = new Handler();
	/** Ids passed to onDeviceAdded */
	protected ArrayList<Integer> deviceIds = new ArrayList<Integer>();
	/** Transfer progress dialog */
	protected ProgressDialog progressDialog = null;
	/** Set to true after an error message has been shown */
	protected boolean errorShown = false;
	/** Set once a device check has found a device */
	protected boolean deviceChecked = false;
	/**
	 * Set by onConnectFailed and onPermissionNeeded, but only while no device has been added yet.
	 */
	protected boolean connectFailed = false;
	protected boolean permissionNeeded = false;
	protected String deviceName = null;
	/** Camera service connection */
	public DslrServiceConnection session = null;
	/** Device is connected */
	protected boolean connected = false;
	/**
	 * Passed to scheduleShutdown when the session is released; it starts at 0.
	 */
	protected int timeoutSeconds = 0;
	/**
	 * Checked by releaseSession; onStart resets it to false.
	 */
	protected boolean stopped = false;
	/** Show copyright message */
	public boolean showCopyright = false;
	/** Cached memory class */
	private int memoryClass = -1;
	/** Lock used to disable the keyguard while this activity runs */
	private KeyguardManager.KeyguardLock keyguardLock = null;
	/** Keyguard disabled */
	private boolean keyguardDisabled = false;
	/** Will finish soon */
	private boolean finishing = false;
	/** Keyguard reenabled */
	private boolean keyguardRestored = false;
	
	/**
	 * Holds the dialog built by the latest showMessage call and is replaced on each call.
	 */
	protected volatile AlertDialog alertDialog = null;
	
	/**
	 * Explicit intent with action package + ".NFC", which foreground dispatch delivers back to
	 * this activity through onNewIntent; it is built on the first successful adapter lookup.
	 */
	private volatile Intent nfcIntent = null;
	/**
	 * A single-element array that enableNfcDispatch fills lazily with the NDEF filter.
	 */
	private volatile IntentFilter[] nfcFilters = new IntentFilter[1];
	/**
	 * nfcDispatchEnabled tracks whether dispatch is registered. nfcDispatchWanted is what onResume
	 * and onConfigurationChanged check to turn it back on.
	 */
	private volatile boolean nfcDispatchEnabled = false;
	private volatile boolean nfcDispatchWanted = true;
	/**
	 * Set once a response has been written to a tag. After that, enableNfcDispatch keeps
	 * nfcWifiConfig and onNewIntent ignores further tags.
	 */
	private volatile boolean nfcTagWritten = false;
	/**
	 * Run by onNewIntent right after nfcWifiConfig is built and before the tag is written.
	 */
	volatile Runnable onNfcTagRunnable = null;
	/**
	 * The network built from the last processed tag; onNewIntent handles a tag only while this is
	 * null.
	 */
	volatile WifiConfiguration nfcWifiConfig = null;

	/** Runnable to be run when a .LaunchFromPermission intent arrives */
	volatile Runnable launchPermissionRunnable = null;
	
	/**
	 * Shows a message.
	 * 
	 * @param message
	 * The message
	 */
	private void showMessage(String message, Runnable callback) {
		// The OK button and cancelling the dialog both get the same callback, so either way of
		// closing runs it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(appName);
		alert.setNeutralButton(
				"OK",
				new DialogClickListener(this, callback)
				).setOnCancelListener(
						new DialogCancelListener(this, callback)
						);
		try {
			alertDialog = alert.create();
			// The message layout's root must be a TextView. A failing inflate or cast is caught
			// and logged, and the dialog is then never shown.
			TextView msg = (TextView)LayoutInflater.from(this).inflate(Constants.MESSAGE_LAYOUT, null, false);
			msg.setText(message);
			msg.setMovementMethod(new ScrollingMovementMethod());
			alertDialog.setView(msg);
			alertDialog.show();
			// Touching outside no longer closes the dialog; only OK or a back-cancel does.
			alertDialog.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			PtpDeviceFinder.logException(e);
		}
	}
	
	/**
	 * Strips the first and last character when the string starts with a double quote, so "Cam" in
	 * quotes becomes Cam. An empty string makes substring throw.
	 */
	static String unquote(String s) {
		if (s.substring(0, 1).equals("\"")) { return s.substring(1, s.length() - 1);  } else { return s; }
	}
	
	/**
	 * Removes the configured Wi-Fi networks that were stored as created from an NFC tag
	 */
	static void removeNfcNetworks(PTPActivity activity) {
		// Networks are marked by a preference key PTP_NFC_SSID_ plus the unquoted SSID. Each match
		// is removed from Wi-Fi and its marker is deleted; other networks are left alone.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		// getConfiguredNetworks can return null, for example while Wi-Fi is off, and then nothing
		// is removed.
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		if (networks != null) {
			for (WifiConfiguration network : networks) {
				String ssid = unquote(network.SSID);
				if (prefs.contains(String.format("PTP_NFC_SSID_%s", ssid))) {
					wifiManager.removeNetwork(network.networkId);
					prefs.edit().remove(String.format("PTP_NFC_SSID_%s", ssid)).commit();
				}
			}
		}
	}
	
	/**
	 * Checks if the camera binding is still valid
	 * 
	 * @return True if valid, false otherwise
	 */
	private boolean isCameraConnected() {
		return (session != null) && (session.binder != null);
	}
	
	@SuppressWarnings({ "deprecation" })
	private NfcAdapter getNfcAdapter() {
		// Returns an adapter only on API 10+ when NFC exists and is switched on. Otherwise it
		// returns null, and callers skip all dispatch work.
		if (Build.VERSION.SDK_INT >= 10) {
			NfcManager mgr = (NfcManager)getSystemService(Context.NFC_SERVICE);
			if (mgr != null) {
				NfcAdapter adapter = mgr.getDefaultAdapter();
				if (adapter != null) {
					if (adapter.isEnabled()) {
						return adapter;
					}
				}
			}
		}
		return null;
	}
	
	final void enableNfcDispatch() {
		if (!nfcDispatchEnabled) {
			// Marks dispatch as wanted even when no adapter is available, so onResume and
			// onConfigurationChanged retry later.
			nfcDispatchWanted = true;
			
			// Unless a tag has already been written, the previous tag's config is discarded so
			// onNewIntent will process the next tag.
			if (!nfcTagWritten) {
				PtpDeviceFinder.log("[NFC] nfcWifiConfig --> null");
				nfcWifiConfig = null;
			}
			
			NfcAdapter adapter = getNfcAdapter();
			if (adapter != null) {
				if (nfcIntent == null) {
					nfcIntent = new Intent(getPackageName() + ".NFC");
					nfcIntent.setComponent(new ComponentName(this, getClass()));
				}
				
				// Built once and reused; it matches NDEF_DISCOVERED intents whose URI uses any of
				// the three schemes.
				if (nfcFilters[0] == null) {
					nfcFilters[0] = new IntentFilter();
					nfcFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
					nfcFilters[0].addCategory(Intent.CATEGORY_DEFAULT);
					nfcFilters[0].addDataScheme("canon-a01-cw");
					nfcFilters[0].addDataScheme("canon-a01-er");
					nfcFilters[0].addDataScheme("canon-a01");
				}
				
				try {
					PendingIntent p = PendingIntent.getActivity(this, 0, nfcIntent, 0);
					PtpDeviceFinder.log("[NFC] enableForegroundDispatch");
					// A failure leaves nfcDispatchEnabled false. In DEBUG builds the exception is
					// rethrown, only to be printed by the outer catch.
					try {
						adapter.enableForegroundDispatch(this, p, nfcFilters, null);
						nfcDispatchEnabled = true;
					} catch (Exception e) {
						if (PtpDeviceFinder.DEBUG) throw e;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void disableNfcDispatch() {
		if (nfcDispatchEnabled) {
			// Clearing nfcDispatchWanted means onResume does not re-enable dispatch after onPause.
			// Dispatch comes back only when enableNfcDispatch is called directly.
			nfcDispatchWanted = false;
			
			NfcAdapter adapter = getNfcAdapter();
			if (adapter != null) {
				try {
					PtpDeviceFinder.log("[NFC] disableForegroundDispatch");
					adapter.disableForegroundDispatch(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Reset even when the adapter is gone or the call failed, so the next enable registers
			// again.
			nfcDispatchEnabled = false;
		}
	}
	
	/**
	 * Determines the application's memory class
	 * 
	 * @return The memory class
	 */
	private int getMemoryLimit() {
		// Computed once: the large memory class on API 11+, otherwise the normal one, raised to
		// the runtime heap limit in MB when that is higher.
		if (memoryClass == -1) {
			ActivityManager am = ((ActivityManager)getSystemService(ACTIVITY_SERVICE));
			memoryClass = am.getMemoryClass();
			if (Build.VERSION.SDK_INT >= 11) {
				memoryClass = am.getLargeMemoryClass();
			}
			// Shifting right by 20 converts bytes to MB; for example, 268435456 bytes gives 256.
			int mem = (int)(Runtime.getRuntime().maxMemory() >> 20);
			if (mem > memoryClass) memoryClass = mem;
		}
		// Applied on every call, so on API 11+ the result is never below 128; a 96 MB class
		// reports 128.
		if (Build.VERSION.SDK_INT >= 11) {
			memoryClass = Math.max(memoryClass, 128);
		}
		return memoryClass;
	}
	
	/**
     * Reenables the keyguard and releases the camera session, unless already stopped
     */
	private void releaseSession() {
		// Does nothing once stopped is true.
		if (!stopped) {
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
				keyguardLock = null;
			}
			if (isCameraConnected()) {
				// Passes timeoutSeconds to scheduleShutdown before unbinding. Dropping session
				// afterwards makes isCameraConnected false.
				session.binder.scheduleShutdown(this, handler, timeoutSeconds);
				PTPService.unbindConnection(this, session);
				session = null;
				keyguardDisabled = false;	// onStart binds a new session
			}
			if (!keyguardRestored) {
				keyguardRestored = true;
			}
		}
	}
	
	@Override
	public final void updateProgress(int progress) {
		// Ignored when no progress dialog exists.
		if (progressDialog != null) {
 			progressDialog.setProgress(progress);
 		}
	}
	
	@SuppressWarnings("javadoc")
	public final boolean isConnectedAndReady() {
		// True only after onDeviceCheck has marked the device connected, and only while the
		// service binding is still there.
		return connected && isCameraConnected();
	}
	
	/**
	 * Starts the Wi-Fi connect task for the current session
	 */
	protected final void startSessionTask() {
		// Requires a bound session; if session is null, this throws.
		WifiConnectTask wct = new WifiConnectTask(this);
		wct.startConnect(this, session.binder, handler, this);
	}

	@Override
	public void finish() {
		// Marks the activity as finishing so that onStop releases the session.
		finishing = true;
		super.finish();
	}

	@Override
	public final void onDeviceAdded(int deviceId) {
		// Only the first reported device is used. While deviceIds is empty, all twelve callback
		// interfaces are registered for it and the camera is selected; later devices are ignored.
		if (deviceIds.size() == 0) {
			// Each cast picks the addListener overload for one callback interface.
			session.binder.addListener(deviceId, handler, (DeviceCheckCallback) this);
			session.binder.addListener(deviceId, handler, (ConnectionStateCallback) this);
			session.binder.addListener(deviceId, handler, (PropertyValueCallback) this);
			session.binder.addListener(deviceId, handler, (FocusStateCallback) this);
			session.binder.addListener(deviceId, handler, (CaptureStateCallback) this);
			session.binder.addListener(deviceId, handler, (ObjectAddedCallback) this);
			session.binder.addListener(deviceId, handler, (CommunicationErrorCallback) this);
			session.binder.addListener(deviceId, handler, (CaptureCountdownCallback) this);
			session.binder.addListener(deviceId, handler, (BusyCallback) this);
			session.binder.addListener(deviceId, handler, (AfPointsCallback) this);
			session.binder.addListener(deviceId, handler, (CameraStateCallback) this);
			session.binder.addListener(deviceId, handler, (PtpEventListener) this);
			deviceIds.add(new Integer(deviceId));
			if (deviceIds.size() == 1) {
				session.binder.selectCamera(deviceId);
			}
		}
	}
	
	@Override
	public final void onConnectFailed() {
		if (deviceIds.size() == 0) {
			connectFailed = true;
		}
	}

	@Override
	public final void onPermissionNeeded() {
		if (deviceIds.size() == 0) {
			permissionNeeded = true;
		}
	}

	@Override
	public final void showCommunicationError() {
		// Shown at most once per activity instance; closing the dialog runs SafeExitRunnable.
		if (!errorShown) {
			errorShown = true;
			showMessage("A communication error has occurred !\n\n" + appName + " will now exit. Please disconnect your camera and turn it off/on before reconnecting and restarting " + appName + ".", new SafeExitRunnable(this, PTPActivity.this));
		}
	}

	@Override
	public final void showProgress(int initialValue, String uri) {
		// One dialog is reused across transfers. Each call resets it to 0 of initialValue and
		// makes it impossible for the user to cancel.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(PTPActivity.this);
		}
		if (progressDialog != null) {
			progressDialog.setTitle("Transferring ...");
			if (uri != null) { progressDialog.setMessage(uri); }
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(initialValue);
			progressDialog.setProgress(0);
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public final void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Dropped so that the next showProgress builds a fresh dialog.
			progressDialog = null;
		}
	}

	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-registers dispatch after a configuration change, unless disableNfcDispatch has turned
		// it off.
		if (nfcDispatchWanted) {
			enableNfcDispatch();
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A permission relaunch that reports denial closes the activity before any setup, so no
		// keyguard lock or toast is created.
		if (
				(getIntent() != null) &&
				(getIntent().getAction() != null) &&
				(getIntent().getAction().endsWith(".LaunchFromPermission")) &&
				(getIntent().getExtras() != null) &&
				(getIntent().getExtras().containsKey("permission")) &&
				(getIntent().getExtras().getBoolean("permission") == false)
				) {
			finish();
			return;
		}

		// Looked up by name in the host package, which must define app_name and app_copyright; a
		// missing one makes getString throw. The values go into static fields shared by all
		// instances.
		appName = getResources().getString(
				getResources().getIdentifier(
						getPackageName() +  ":string/app_name",
						null,
						null
						)
				);
		appCopyright = getResources().getString(
				getResources().getIdentifier(
						getPackageName() +  ":string/app_copyright",
						null,
						null
						)
				);
		appTitle = appName;
		
		PackageManager pm = getPackageManager();
		if (pm != null) {
			try {
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				if (pi != null) {
					// Appended to the freshly reset appTitle; name Foo with version 2.1 gives Foo
					// v2.1.
					appTitle += " v" + pi.versionName;
				}
			} catch (Exception e) {
				PtpDeviceFinder.logException(e);
			}
		}
		
		// The toast shows by default; an explicit showcopyright extra of false suppresses it.
		showCopyright = true;

		if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("showcopyright"))) { 
			showCopyright = getIntent().getExtras().getBoolean("showcopyright");
		}
		
		if (showCopyright) {
			String toastText = appTitle + '\n' + '\n' + appCopyright;
			toastText += "\n\nMemory class: ";
			
			// Under 64 MB is Very Low, 64 to 127 is Low, exactly 128 is Medium and above 128 is
			// High. For example, 96 gives Low and 256 gives High.
			boolean limitVeryLow = (getMemoryLimit() < 64);
			boolean limitLow = !limitVeryLow && (getMemoryLimit() < 128);
			boolean limitMedium = !limitLow && (getMemoryLimit() == 128);
			boolean limitHigh = !limitMedium && (getMemoryLimit() > 128);
			if (limitVeryLow) toastText += "Very Low"; else
			if (limitLow) toastText += "Low"; else
			if (limitMedium) toastText += "Medium"; else
			if (limitHigh) toastText += "High"; else
				toastText += "?";
			toastText += " (" + String.valueOf(getMemoryLimit()) + " MB)";
			
			Toast t = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
			t.show();
		}

		// The lock is created here and in onStart only. onStart disables the keyguard with it, and
		// releaseSession reenables it and drops it.
		keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("libdslr");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	protected void onDestroy() {
		// Releases the session even when onStop skipped it because the activity was not marked
		// finishing.
		releaseSession();
		super.onDestroy();
	}

	
	
	@Override
	protected synchronized void onNewIntent(Intent intent) {
		// Tags are handled only while no network config is pending. A second tag that arrives
		// before enableNfcDispatch resets nfcWifiConfig is ignored.
		if ((getPackageName() + ".NFC").equals(intent.getAction())) {
			if (
					(nfcWifiConfig == null)
				) {
				PtpDeviceFinder.log("[NFC] TAG: " + intent.getData());
				boolean success = false;
				try {
					Uri uri = intent.getData();
					// The tag URI's _id is used as the BSSID, _ssid as the network name and _nkey
					// as the key.
					String macAddress = uri.getQueryParameter("_id");
					String ssid = uri.getQueryParameter("_ssid");
					String key = uri.getQueryParameter("_nkey");
					PtpDeviceFinder.log("[NFC] Network: [" + macAddress + "][" + ssid + "][***]");
					// A config is built only when no tag has been written yet and both _ssid and
					// _nkey are present. Otherwise nothing is written and the failure toast
					// appears.
					if (
							(!nfcTagWritten) &&
							(ssid != null) &&
							(key != null)
							) {
						PtpDeviceFinder.log("[NFC] nfcWifiConfig --> alloc");
						nfcWifiConfig = new WifiConfiguration();
						
						if (macAddress != null) {
							// A 12-character id is split into colon-separated pairs and
							// lowercased, so 0011AABBCCDD becomes 00:11:aa:bb:cc:dd. Any other
							// length leaves BSSID unset.
							if (macAddress.length() == 12) {
								StringBuilder mac = new StringBuilder();
								for(int i=0;i<6;i++) {
									mac.append(macAddress.substring(i*2,(i+1)*2));
									if (i < 5) mac.append(':');
								}
								nfcWifiConfig.BSSID = mac.toString().toLowerCase();
							}
						}
						// WifiConfiguration expects the SSID in double quotes; removeNfcNetworks
						// uses unquote to strip them again.
						nfcWifiConfig.SSID = "\"" + ssid + "\"";
						
						// The pre-shared key is the tag's key concatenated eight times, so a
						// 4-character key gives 32 characters.
						StringBuilder k = new StringBuilder();
						for(int i=0;i<8;i++) {
							k.append(key);
						}
						nfcWifiConfig.preSharedKey = k.toString();
						
						nfcWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						
						nfcWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						nfcWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
						nfcWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						nfcWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						
						nfcWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						nfcWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						
						nfcWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						nfcWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						
						// Copied to a local so the null check and the call use the same value.
						Runnable tagRunnable = onNfcTagRunnable;
						if (tagRunnable != null) tagRunnable.run();
						
						// The reply echoes the URI-encoded SSID and the key, and identifies itself
						// with the uuid from SettingsCache.
						String response =
								"://?vsn=1.1" +
								"&pdt=sd" +
								"&_id=" + SettingsCache.getCache(this, null).getUuid() +
								"&_ssid=" + Uri.encode(ssid) +
								"&_nkey=" + key
								;
						// the key is at the end of the response and is masked in the log
						PtpDeviceFinder.log("[NFC] Response: " + response.substring(0, response.length() - key.length()) + "***");
						byte[] textBytes = Uri.parse(response).toString().getBytes(Charset.forName("US-ASCII"));
						// URI record payload: identifier code 0 followed by the URI bytes
						int len = 1 + textBytes.length;
						byte[] newTextBytes = new byte[len];
						newTextBytes[0] = 0;
						for (int i = 0; i < textBytes.length; i++) {
							newTextBytes[i + 1] = textBytes[i];
						}
						textBytes = newTextBytes;
						 
						NdefMessage m = new NdefMessage(
								new NdefRecord[] {
										new NdefRecord(
												NdefRecord.TNF_WELL_KNOWN,
												NdefRecord.RTD_URI,
												new byte[0],
												textBytes
												)
										}
								);
						
						try {
							// Written back to the tag that raised the intent. An IOException
							// leaves success false and nfcTagWritten unset; a null tag or a
							// non-NDEF tag ends in the outer catch, which skips the toast and the
							// dispatch reset.
							Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
							Ndef ndef = Ndef.get(tag);
							ndef.connect();
							try {
								ndef.writeNdefMessage(m);
							} finally {
								ndef.close();
							}
							nfcTagWritten = true;
							success = true;
						} catch (IOException e) {
						}
					}
					
					try {
						// Cycling dispatch runs enableNfcDispatch again. When no tag was written,
						// that clears nfcWifiConfig, so a failed attempt still accepts the next
						// tag.
						disableNfcDispatch();
						enableNfcDispatch();
					} catch (Exception e) { }
					
					if (!success) {
						Toast.makeText(this, "NFC read/write failed, please try again. Turn camera off and on again if the problem persists.", Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (intent.getAction().endsWith(".LaunchFromPermission")) {
			// Runs the permission hook, and the activity stays open.
			Runnable permissionRunnable = launchPermissionRunnable;
			if (permissionRunnable != null) permissionRunnable.run();
		} else {
			PtpDeviceFinder.log("onNewIntent " + intent.getAction());
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		// Stops NFC dispatch while paused.
		disableNfcDispatch();
		super.onPause();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// Re-enables dispatch only if disableNfcDispatch has not run since it was last wanted.
		if (nfcDispatchWanted) {
			enableNfcDispatch();
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Clears finishing so that a later onStop does not release a session the user came back
		// to.
		stopped = false;
		finishing = false;
		// A new session is bound only after releaseSession cleared keyguardDisabled. Stop/start
		// cycles without finishing keep the existing binding, and a lock released earlier is
		// recreated here.
		if (!keyguardDisabled) {
			if (keyguardLock == null) keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("libdslr");
			keyguardLock.disableKeyguard();
			session = PTPService.startAndBind(this, handler, new ActivityUpdateRunnable(this));
			keyguardDisabled = true;
		}
	}
	
	@Override
	protected void onStop() {
		// Released only after finish or onUserLeaveHint; otherwise the binding lasts until onStart
		// or onDestroy.
		if (finishing) {
			releaseSession();
		}
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home counts as finishing, so onStop tears down the session.
		finishing = true;
		super.onUserLeaveHint();
	}

	@Override
	public boolean onResetRequested(boolean forceExit) {
		// Always drops the connected flag. It finishes and returns true only once a device check
		// has succeeded or the exit is forced.
		connected = false;
		if (deviceChecked || forceExit) {
			finish();
			return true;
		}
		return false;
	}

			
	@Override
	public boolean onDeviceCheck(int result) {
		if ((session != null) && (session.binder != null)) {
			// With a live binder the device counts as checked and connected. If the binder then
			// reports no connection, an exit message is shown and false is returned.
			deviceChecked = true;
			connected = true;
			if (!session.binder.isConnected()) {
				showExitMessage("The connected device is not supported");
				return false;
			}
			return true;
		}
		return false;
	}
			
	protected final void showExitMessage(String message) {
		// Closing the dialog runs ExitAppRunnable.
		showMessage(message, new ExitAppRunnable(this));
	}

	@Override
	public void onFocusChanged(boolean focused, boolean locked) { }
	
	/**
	 * Determines if this library is available / compatible
	 * @return True if available
	 */
	public static boolean isAvailable() { return true; }
	
	@SuppressWarnings("javadoc")
	public static boolean isSupportedA() { return true; }
	
	@SuppressWarnings("javadoc")
	public static boolean isSupportedB() { return true; }
	
	@SuppressWarnings("javadoc")
	public static boolean isSupportedC() { return true; }

	/** Hooks called by the connection task; nothing to do here */
	static void onSearchStarting() { }
	static void onDeviceConnected() { }
	static void onNoDeviceFound() { }
	void showDownloadMessageIfNeeded() { }

	/**
	 * The callbacks from here on do nothing; a subclass can override them.
	 */
	@Override
	public void onPropertyChanged(long code, long value) { }

	@Override
	public void onObjectAdded(ObjectInfo info) { }

	@Override
	public void onCaptureCountdown(int seconds) { }

	@Override
	public void onCaptureStateChanged(boolean capturing, boolean failed) { }
}
