/*
 * Robolectric tests that drive ConnectionActivity through its launcher entry, menu, automatic PC
 * search and QR scan, checking the views it shows and the intents it starts. A PcServer bound to a
 * loopback address plays each PC, and wifiAt sets the Wi-Fi address the search works from. Both
 * must be in place before launch or autoConnect, because the search runs as soon as the button is
 * tapped. Every server is kept in servers and closed after each test so its address and port are
 * free for the next one.
 */
package com.cyteVel.WifiMouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pcserver.PcServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

	static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.cyteVel.WifiMouse";

	/**
	 * Filled only by serve; stopServers closes each entry after the test, which also ends that
	 * server's accept loop on its thread.
	 */
	List<PcServer> servers = new ArrayList<PcServer>();

	@After
	public void stopServers() throws Exception {
		for (PcServer server : servers) {
			server.close();
		}
		// One test swaps in a PrintStream that can block the logging thread, so the default is
		// restored for later tests.
		ShadowLog.stream = null;
	}

	/** Starts the app from its launcher entry in the manifest. */
	static ConnectionActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cyteVel.WifiMouse");
		// Checks that the manifest's launcher entry resolves to ConnectionActivity, so every test
		// starts the screen the way a user's tap would.
		assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the lifecycle up to a resumed, visible activity, so its views and any
		// first-start dialog exist on return.
		return Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
	}

	void serve(String address) throws Exception {
		// The PcServer constructor binds port 1755 itself, so the address is listening before
		// serve returns and the thread only runs the accept loop.
		PcServer server = new PcServer(address);
		servers.add(server);
		new Thread(server).start();
	}

	static void wifiAt(String address) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The search reads the phone's own address from this connection info, so the servers a
		// test starts sit next to this address.
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Taps the connect button, lets the probes finish, then runs the 2500 ms check. */
	static void autoConnect(ConnectionActivity activity) throws Exception {
		activity.connectBtn.performClick();
		// The label must change at once on the click, before any probe answers.
		assertTrue(activity.connectBtn.getText().toString().contains("Searching for PCs"));
		// Joining the worker first means everything it posts is already queued when the delayed
		// check runs; idling 2500 ms then runs every main-thread task due within that time.
		activity.t.join();
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Builds one NV21 preview frame holding a QR code for text.
	 */
	static byte[] qrFrame(Camera camera, String text) throws Exception {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(200, 200);
		// QRCodeReaderView reads the frame size from the camera's preview size, so it must match
		// the 200 by 200 frame built here.
		camera.setParameters(parameters);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// NV21 is a full-size luminance plane followed by half as many interleaved chroma bytes:
		// 40000 + 20000 = 60000 bytes.
		byte[] frame = new byte[200 * 200 * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			// Luminance is row-major, so i = 201 is module (1, 1); a dark module gives 0 and a
			// light one 255, and every chroma byte is the neutral 128.
			frame[i] = (byte) (i >= 200 * 200 ? 128 : matrix.get(i % 200, i / 200) ? 0 : 255);
		}
		return frame;
	}

	@Test
	public void serverNoticeShowsOnFirstStartOnly() {
		launch();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The second launch in the same test must add no dialog, so the shown count stays at the
		// first one.
		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void menuItemsStartTheirIntents() {
		ConnectionActivity activity = launch();
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(R.id.action_help);
		assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.action_share);
		Intent share = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_LINK));
		shadow.clickMenuItem(R.id.action_rate);
		assertEquals(STORE_LINK, shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(R.id.action_reportbug);
		assertEquals("http://www.maker.example/#contact", shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(R.id.action_privacypolicy);
		Intent privacy = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://www.studio.example/privacy-policy.html", privacy.getDataString());

		// From here startActivity throws when no activity resolves the intent, which is what makes
		// rating fall back to the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadow.clickMenuItem(R.id.action_rate);
		assertEquals("There are no browsing clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoConnectListsAnsweringPcsAndOpensTheChosenOne() throws Exception {
		wifiAt("127.0.0.20");
		// One server sits just below and one just above the phone's address, so the search must
		// find both.
		serve("127.0.0.19");
		serve("127.0.0.21");
		ConnectionActivity activity = launch();
		autoConnect(activity);

		assertEquals(View.VISIBLE, activity.pcList.getVisibility());
		assertEquals(View.GONE, activity.connectBtn.getVisibility());
		// Three rows: a blank first row followed by the two answering PCs.
		assertEquals(3, activity.pcList.getCount());
		assertEquals("", activity.pcList.getItemAtPosition(0));
		assertTrue(((String) activity.pcList.getItemAtPosition(2)).startsWith("Connect to "));

		// The blank row shifts each PC down by one, so row 2 is expected to be the PC at the
		// higher address.
		activity.pcList.performItemClick(null, 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ControllerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("127.0.0.21", started.getStringExtra("selectedIP"));
		assertEquals(activity.pcList.getItemAtPosition(2), "Connect to " + started.getStringExtra("selectedPC"));
		assertTrue(activity.isFinishing());

		// Feeding the very intent that was started into ControllerActivity checks that both extras
		// reach its two labels.
		ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class, started).setup().get();
		assertEquals("127.0.0.21", ((TextView) controller.findViewById(R.id.pcIP)).getText().toString());
		assertEquals(started.getStringExtra("selectedPC"), ((TextView) controller.findViewById(R.id.pcName)).getText().toString());
	}

	@Test
	public void autoConnectWithNoAnswerOffersRetry() throws Exception {
		// No server is started, so nothing answers.
		wifiAt("127.0.0.40");
		ConnectionActivity activity = launch();
		autoConnect(activity);

		String text = activity.connectBtn.getText().toString();
		assertTrue(text.contains("Auto Connect Failed") && text.contains("Retry?"));
		assertEquals(View.GONE, activity.pcList.getVisibility());
		// Retrying must bring back the searching text, which autoConnect asserts again.
		autoConnect(activity);
	}

	@Test
	public void searchStillRunningAfterARetryAddsOnlyNewPcsToTheShownList() throws Exception {
		wifiAt("127.0.0.80");
		serve("127.0.0.79");
		// held tells the test the first search has found its PC; release lets that search go on.
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Holds the first search once its first PC has answered, until that search is retried.
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				// Only the first line ending in "Available." blocks, and it does so on the thread
				// that logs it, freezing that search mid-way.
				if (line.endsWith("Available.") && held.getCount() > 0) {
					held.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}
			}
		};
		ConnectionActivity activity = launch();
		activity.connectBtn.performClick();
		Thread first = activity.t;
		held.await();
		// With the first search frozen, the timeout still has to end in the retry text.
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertTrue(activity.connectBtn.getText().toString().contains("Retry?"));
		autoConnect(activity);
		// The retried search finds the same PC: the blank row plus one.
		assertEquals(2, activity.pcList.getCount());

		// Started only now, so this PC can be found only by the first search once it is released.
		serve("127.0.0.81");
		release.countDown();
		first.join();
		ShadowLooper.idleMainLooper();
		assertEquals(3, activity.pcList.getCount());
		// The lower address appears once, so the resumed first search must add the new PC without
		// repeating the one already listed.
		assertEquals(Arrays.asList("127.0.0.79", "127.0.0.81"), activity.availableIps);
	}

	@Test
	public void upperCrossEmptiesTheList() throws Exception {
		wifiAt("127.0.0.60");
		serve("127.0.0.61");
		ConnectionActivity activity = launch();
		autoConnect(activity);
		assertEquals(2, activity.pcList.getCount());

		activity.upperCrossBtn.performClick();
		assertEquals(View.GONE, activity.pcList.getVisibility());
		assertEquals(View.GONE, activity.upperCrossBtn.getVisibility());
		assertEquals(View.VISIBLE, activity.connectBtn.getVisibility());
		// Only the blank first row is left after clearing.
		assertEquals(1, activity.pcList.getCount());
		assertTrue(activity.availableIps.isEmpty());
	}

	@Test
	public void scanAsksForTheCameraAndShowsTheReaderWhenGranted() {
		ConnectionActivity activity = launch();
		activity.scanBtn.performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// The test answers the camera request directly with request code 101, as if the user had
		// granted it.
		activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		// The reader is expected to show only after a delayed task due within 1100 ms has run.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, activity.scanBtn.getVisibility());
		assertEquals(View.VISIBLE, activity.decoderView.getVisibility());
		assertEquals(View.VISIBLE, activity.lowerCrossBtn.getVisibility());
		assertEquals(activity.qrParentView, activity.decoderView.getParent());
	}

	@Test
	public void scanDeniedBringsTheButtonBackAndLowerCrossClosesTheReader() {
		ConnectionActivity activity = launch();
		activity.scanBtn.performClick();
		activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(View.VISIBLE, activity.scanBtn.getVisibility());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// With the permission already held, this tap shows the reader without another permission
		// answer.
		activity.scanBtn.performClick();
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, activity.decoderView.getVisibility());

		activity.lowerCrossBtn.performClick();
		assertEquals(View.GONE, activity.decoderView.getVisibility());
		assertEquals(View.GONE, activity.lowerCrossBtn.getVisibility());
		assertEquals(View.VISIBLE, activity.scanBtn.getVisibility());
	}

	@Test
	public void qrCodeOfAServingPcOpensTheController() throws Exception {
		serve("127.0.0.4");
		ConnectionActivity activity = launch();
		// No scan tap comes first, so launch alone is expected to have opened the camera held in
		// the reader's CameraManager.
		Camera camera = ReflectionHelpers.getField(activity.decoderView.getCameraManager(), "camera");
		// The frame goes to the reader's preview callback, which decodes it and passes the text to
		// the activity.
		shadowOf(camera).invokePreviewCallback(qrFrame(camera, "127.0.0.4"));
		// The decoded address is checked on the worker thread t, so the test waits for it before
		// looking at started intents.
		activity.t.join();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ControllerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("127.0.0.4", started.getStringExtra("selectedIP"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void qrCodeOfAnAddressWithNoPcRearmsTheScan() throws Exception {
		ConnectionActivity activity = launch();
		Camera camera = ReflectionHelpers.getField(activity.decoderView.getCameraManager(), "camera");
		// Nothing serves this address, so the check must fail.
		byte[] frame = qrFrame(camera, "127.0.0.5");
		shadowOf(camera).invokePreviewCallback(frame);
		Thread first = activity.t;
		first.join();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame);
		// A second frame starting a new thread shows the scan was armed again after the failed
		// check.
		assertTrue(activity.t != first);
	}
}
