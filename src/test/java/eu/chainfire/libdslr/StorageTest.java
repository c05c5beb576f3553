/*
 * Drives the storage catalog while the app runs against a USB camera. Pictures are stored to a
 * storage card, fetched with thumbnails, and found again after the catalog restarts. Camera
 * transfer requests are cancelled in camera mode and completed in device mode, and a capped cache
 * evicts its oldest picture. Catalog calls run on the camera's controller thread, as the app's do,
 * while the main looper keeps stepping. Results are read back from the item table, the written
 * files, the media scanner and the progress dialog states noted meanwhile.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import eu.chainfire.remoterelease.R;
import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.UsbCamera;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private final AppHost host = new AppHost();
	/** The camera's answers to its transfer requests: 9117 (complete) or 9118 (cancel), with the handle */
	private final List<String> transfers = new CopyOnWriteArrayList<String>();
	/**
	 * The override only records answers and then delegates, so the camera behaves as without it.
	 */
	private final EosCameraStandIn camera = new EosCameraStandIn() {
		@Override
		public synchronized Reply transact(int code, int[] params, byte[] data) {
			// Code and handle are padded to fixed width: code 0x9118 with handle 0x1A is noted as
			// "9118 0000001A".
			if ((code == 0x9117) || (code == 0x9118)) transfers.add(String.format("%04X %08X", code, params[0]));
			return super.transact(code, params, data);
		}
	};
	/** The phone's storage card, when it has one (Robolectric's context lists no second external folder) */
	private File card = null;
	/** States of the progress dialog, as they change */
	private final List<String> dialog = new ArrayList<String>();

	@After
	public void stop() {
		host.stop();
	}

	/** The catalog as a new process starts it: a new database, and the storage card if the phone has one */
	private Controller startCatalog() {
		// Without clearing the static instance, the old database object would be reused, and the
		// restart would prove nothing.
		ReflectionHelpers.setStaticField(StorageDatabase.class, "instance", null);
		if (card == null) return Controller.getInstance(host.app);
		// The wrapper returns itself as the application context, so the catalog keeps using the
		// overridden getExternalFilesDirs.
		return Controller.getInstance(new ContextWrapper(host.app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public File[] getExternalFilesDirs(String type) {
				// The phone's own folder stays first and the card is second.
				return new File[] { super.getExternalFilesDirs(type)[0], card };
			}
		});
	}

	/** Starts the app with the camera on USB, the phone with a storage card or without; returns the camera's thread */
	private DslrController connect(boolean storageCard) throws Exception {
		if (storageCard) card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
		Controller catalog = startCatalog();
		UsbCamera.attach(host.app, camera, true);
		host.start();
		// Waits until the camera shows in the UI and the catalog is ready with all entries valid,
		// so a test never starts mid-scan.
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model) && catalog.isReady() && catalog.isAllValid(), 60000));
		return host.serviceController.get().getMainThread();
	}

	/** The camera's own shutter button: a new picture */
	private EosCameraStandIn.Shot shoot() {
		camera.transact(0x910F, new int[0], null);
		List<EosCameraStandIn.Shot> shots = camera.getShots();
		// Shots are appended as they are taken, so the last one is the picture just taken.
		return shots.get(shots.size() - 1);
	}

	/** Runs a task on the camera's thread, as the app's own calls do, while the app runs; notes the progress dialog's states */
	private <T> T onCameraThread(DslrController controller, Supplier<T> task) {
		AtomicReference<T> result = new AtomicReference<T>();
		CountDownLatch done = new CountDownLatch(1);
		// The dialog list is cleared first, so its first entry is the state before the task,
		// "none" when no dialog exists yet.
		dialog.clear();
		noteDialog();
		controller.post(() -> {
			result.set(task.get());
			done.countDown();
		});
		// Each wait step notes the dialog's state while the camera thread works, so states that
		// flash by are caught.
		host.waitFor(() -> done.getCount() == 0, 30000, this::noteDialog);
		// One more step after the task finishes picks up the dialog's dismissal, which is posted
		// to the main thread.
		host.step(this::noteDialog);
		return result.get();
	}

	private void noteDialog() {
		ProgressDialog d = ((PTPActivity)host.activity()).progressDialog;
		// A shown dialog is noted as message and progress, e.g. "showing IMG_0001.JPG 512/2048".
		String state = (d == null) ? "none" : d.isShowing() ? "showing " + Shadows.shadowOf(d).getMessage() + " " + d.getProgress() + "/" + d.getMax() : "hidden";
		// A state is added only when it differs from the last one, so the list holds changes
		// rather than every poll.
		if (dialog.isEmpty() || !dialog.get(dialog.size() - 1).equals(state)) dialog.add(state);
	}

	/** Robolectric's clock moves only when the test moves it: here it moves on as the camera's thread posts each event of the slot */
	private void clockRunsWhileTheDataComes(DslrController controller) {
		// Only the handler matters here: each message the camera thread sends to it moves the
		// clock on by 50 ms before queueing. The listener's methods do nothing.
		controller.addListener(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(50));
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		}, new PtpEventListener() {
			public void updateProgress(int value) { }
			public void dismissProgress() { }
			public void showProgress(int st, String code) { }
		});
	}

	private MediaItem store(DslrController controller, EosCameraStandIn.Shot shot) {
		// The shot's handle, size, camera serial and name are passed to storeItem, which gives
		// back the stored item.
		return onCameraThread(controller, () -> Controller.getInstance(host.app).storeItem(controller, shot.handle, shot.data.length, camera.serialNumber, shot.name));
	}

	/** The catalog's rows: camera file name, file, size, serial */
	private List<String> rows() {
		List<String> r = new ArrayList<String>();
		// Ordering by _id puts rows in the order they were stored.
		Cursor c = Controller.getInstance(host.app).getStorageDatabase().getReadableDatabase().query("item", null, null, null, null, null, "_id");
		while (c.moveToNext()) {
			r.add(c.getString(c.getColumnIndex("filename_camera")) + " " + c.getString(c.getColumnIndex("filename_location")) + " "
					+ c.getLong(c.getColumnIndex("size")) + " " + c.getString(c.getColumnIndex("serial")));
		}
		c.close();
		return r;
	}

	/**
	 * Builds an expected row in the same layout rows() produces.
	 */
	private String row(EosCameraStandIn.Shot shot, String file) {
		return shot.name + " " + file + " " + shot.data.length + " " + camera.serialNumber;
	}

	private static byte[] read(String file) throws Exception {
		return Files.readAllBytes(new File(file).toPath());
	}

	@Test
	public void storeDownloadsIntoTheStorageCardWhileTheProgressDialogShows() throws Exception {
		DslrController controller = connect(true);
		clockRunsWhileTheDataComes(controller);
		EosCameraStandIn.Shot shot = shoot();
		MediaItem item = store(controller, shot);
		// The picture goes to a DSLRController folder on the card, not to the phone's own folder.
		assertTrue(item.locationPath.startsWith(card.getPath() + File.separator + "DSLRController" + File.separator));
		assertArrayEquals(shot.data, read(item.locationPath));
		assertEquals(Arrays.asList(row(shot, item.locationPath)), rows());
		// The media scanner is told about the new file, possibly after storeItem has returned,
		// hence the wait.
		assertTrue(host.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(item.locationPath), 10000));
		// the progress dialog opens, moves and closes
		String showing = "showing " + shot.name + " ";
		assertEquals("none", dialog.get(0));
		assertEquals(showing + "0/" + shot.data.length, dialog.get(1));
		// More than three states means at least one progress step between the first 0 and the
		// closing "none".
		assertTrue(dialog.toString(), dialog.size() > 3);
		// Each middle state must show nonzero progress without a leading zero against the full
		// size.
		for (String moved : dialog.subList(2, dialog.size() - 1)) assertTrue(moved, moved.matches(showing + "[1-9][0-9]*/" + shot.data.length));
		assertEquals("none", dialog.get(dialog.size() - 1));
	}

	@Test
	public void fetchWritesTheThumbnailAndARestartFindsTheItemAgain() throws Exception {
		DslrController controller = connect(true);
		EosCameraStandIn.Shot shot = shoot();
		MediaItem stored = store(controller, shot);
		MediaItem item = onCameraThread(controller, () -> Controller.getInstance(host.app).fetchItem(controller, shot.handle, shot.data.length, camera.serialNumber, shot.name));
		assertArrayEquals(shot.thumb, read(item.thumbPath));
		List<String> before = rows();

		// Releasing and rebuilding the catalog acts like a new process reading the saved database.
		Controller.getInstance(host.app).release();
		Controller catalog = startCatalog();
		assertTrue(host.waitFor(() -> catalog.isAllValid(), 10000));
		assertEquals(before, rows());
		// A null controller means the item can only come from the catalog's stored rows, not from
		// the camera.
		MediaItem found = catalog.fetchItem(null, shot.handle, shot.data.length, camera.serialNumber, shot.name);
		assertEquals(stored.locationPath, found.locationPath);
		assertEquals(item.thumbPath, found.thumbPath);
	}

	@Test
	public void inCameraModeARequestedTransferIsCancelledAndNothingIsStored() throws Exception {
		DslrController controller = connect(false);
		// With no storage card the controller starts in camera storage mode.
		assertEquals(StorageMode.CAMERA, controller.deviceType);
		camera.requestTransfers = true;
		EosCameraStandIn.Shot shot = shoot();
		assertTrue(host.waitFor(() -> transfers.size() > 0, 30000));
		// The only answer is a cancel for the new picture's handle.
		assertEquals(Arrays.asList(String.format("9118 %08X", shot.handle)), transfers);
		assertEquals(Arrays.asList(), rows());
		// Neither the catalog nor the cache folder holds anything from the cancelled transfer.
		assertEquals(Arrays.asList(), Arrays.asList(host.app.getCacheDir().list()));
	}

	@Test
	public void inDeviceModeARequestedTransferIsStoredThenCompleted() throws Exception {
		DslrController controller = connect(false);
		// Switching the field directly makes the next transfer request go to the device.
		controller.deviceType = StorageMode.DEVICE;
		camera.requestTransfers = true;
		EosCameraStandIn.Shot shot = shoot();
		// File names follow the catalog's own numbering, not the camera's name; the thumbnail has
		// the same name under thumbs.
		File file = new File(host.app.getCacheDir(), "IMAGE_0000"), thumb = new File(host.app.getCacheDir(), "thumbs/IMAGE_0000");
		assertTrue(host.waitFor(() -> transfers.size() > 0, 30000));
		assertEquals(Arrays.asList(String.format("9117 %08X", shot.handle)), transfers);
		assertTrue(host.waitFor(() -> thumb.length() == shot.thumb.length, 10000));	// then its thumbnail is fetched
		assertArrayEquals(shot.data, read(file.getPath()));
		assertArrayEquals(shot.thumb, read(thumb.getPath()));
		// The stored row points at the cache file.
		assertEquals(Arrays.asList(row(shot, file.getPath())), rows());
	}

	@Test
	public void theCappedCacheEvictsItsOldestItemAndCountsItsBytesOnce() throws Exception {
		ShadowStatFs.registerStats(host.app.getCacheDir(), 64, 16, 16);	// 64 KiB free: the cache takes half
		DslrController controller = connect(false);
		EosCameraStandIn.Shot shot = shoot();
		assertTrue((shot.data.length <= 32768) && (2 * shot.data.length > 32768));	// one picture fits, two don't
		// The same shot is stored twice; the second copy doesn't fit beside the first.
		MediaItem first = store(controller, shot);
		MediaItem second = store(controller, shot);
		// The first picture's file was deleted to make room.
		assertFalse(new File(first.locationPath).exists());
		assertArrayEquals(shot.data, read(second.locationPath));
		assertEquals(Arrays.asList(row(shot, second.locationPath)), rows());
		// Free space is the 32768-byte cap minus one picture: a 20000-byte picture leaves 12768.
		// Counting the second store twice, or keeping the evicted bytes, would give a smaller
		// number.
		assertEquals(32768 - shot.data.length, second.storage.getAvailableSpace());
	}
}
