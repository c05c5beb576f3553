// Launcher: starts Remote Release in its host, Robolectric, as a person would use it (the README's start command).
// It prints what the screen shows after every change and takes typed commands for the screen's touch targets:
//   press, release (the shutter), af, spam, back, quit, the label of a dialog button (ok, cancel, nfc, reset),
//   grant or deny for the system's USB permission dialog, attach, detach, fail (the camera stops answering)
//   notification (a tap on it), and nfc <uri> (a tap of the camera's NFC tag).
// Options: --camera none|usb|wifi; the camera stand-in's --model, --serial, --shutter, --aperture, --iso and --drive
// (property values, e.g. 0x70), --refuse-releases; --not-eos; --no-permission (usb), --paired-elsewhere (wifi),
// --ssid NAME (wifi: the camera's own network, NFC mode).
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import eu.chainfire.remoterelease.R;

public class Launcher {
	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String key = "launcher." + args[i].replaceFirst("^--", "");
			System.setProperty(key, ((i + 1 < args.length) && !args[i + 1].startsWith("--")) ? args[++i] : "true");
		}
		// every search and PTP/IP connection stays on this machine
		System.setProperty("libdslr.host", "127.0.0.1");
		System.setProperty("libdslr.ssdp.port", System.getProperty("libdslr.ssdp.port", "11900"));
		System.setProperty("libdslr.search.port", System.getProperty("libdslr.search.port", "11899"));
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
			Thread reader = new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null; ) commands.put(line.trim());
					commands.put("quit");
				} catch (Exception e) { }
			});
			reader.setDaemon(true);
			reader.start();

			AppHost host = new AppHost();
			EosCameraStandIn camera = new EosCameraStandIn();
			camera.model = System.getProperty("launcher.model", camera.model);
			camera.serialNumber = System.getProperty("launcher.serial", camera.serialNumber);
			int[] codes = { EosCameraStandIn.SHUTTER, EosCameraStandIn.APERTURE, EosCameraStandIn.ISO, EosCameraStandIn.DRIVE };
			String[] names = { "shutter", "aperture", "iso", "drive" };
			for (int i = 0; i < codes.length; i++) {
				String value = System.getProperty("launcher." + names[i]);
				if (value != null) camera.setProperty(codes[i], Integer.decode(value));
			}
			camera.refuseReleases = Boolean.getBoolean("launcher.refuse-releases");
			if (Boolean.getBoolean("launcher.not-eos")) camera.operations = java.util.Arrays.stream(camera.operations).filter(op -> (op != 0x9114) && (op != 0x9115) && (op != 0x9153)).toArray();
			WifiCamera wifi = null;
			android.hardware.usb.UsbDevice device = null;
			switch (System.getProperty("launcher.camera", "none")) {
			case "usb": device = UsbCamera.attach(host.app, camera, !Boolean.getBoolean("launcher.no-permission")); break;
			case "wifi":
				wifi = new WifiCamera(camera);
				if (Boolean.getBoolean("launcher.paired-elsewhere")) wifi.targetId = java.util.UUID.randomUUID().toString();
				wifi.ssid = System.getProperty("launcher.ssid");	// NFC mode: the camera answers once the phone has joined this network
				wifi.start();
				break;
			}
			host.start();
			String[] shown = { "" };
			Runnable print = () -> {
				String toasts = host.newToasts();
				if (!toasts.isEmpty()) System.out.print(toasts);
				String screen = host.screen() + "camera: " + (camera.isSessionOpen() ? "session open" : "no session") + (camera.isRemoteMode() ? ", remote mode" : "") + (camera.isUiLocked() ? ", UI locked" : "") + "\n";
				if (!screen.equals(shown[0])) {
					System.out.print("----\n" + screen);
					shown[0] = screen;
				}
			};
			print.run();
			while (host.exitStatus == null) {
				host.step(print);
				print.run();
				if (host.activity().isDestroyed() && (host.notification() == null)) break;
				String command = commands.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
				if (command == null || command.isEmpty()) continue;
				System.out.println("> " + command);
				if (command.regionMatches(true, 0, "nfc ", 0, 4)) {
					System.out.println("(the phone wrote to the tag: " + NfcTag.tap(host, command.substring(4).trim(), wifi) + ")");
					continue;
				}
				switch (command.toLowerCase()) {
				case "press": host.touch(R.id.image_shutter, MotionEvent.ACTION_DOWN); break;
				case "release": host.touch(R.id.image_shutter, MotionEvent.ACTION_UP); break;
				case "af": host.tap(R.id.button_autofocus); break;
				case "spam": host.tap(R.id.button_spam); break;
				case "back": host.back(); break;
				case "grant": case "deny": System.out.println("(USB permission requests answered: " + UsbCamera.answerPermission(host.app, command.equalsIgnoreCase("grant")) + ")"); break;
				case "attach": device = UsbCamera.attach(host.app, camera, true); break;
				case "detach": if (device != null) UsbCamera.detach(host.app, device); device = null; break;
				case "fail": camera.stopAnswering = true; break;
				case "notification": host.tapNotification(); break;
				case "quit": host.stop(); break;
				default: if (!host.clickDialogButton(command)) System.out.println("(no such button)");
				}
			}
			print.run();
			System.out.println(host.exitStatus != null ? "[the app exited with status " + host.exitStatus + "]" : "[the app has finished]");
			host.stop();
			if (wifi != null) wifi.close();
		}
	}
}
