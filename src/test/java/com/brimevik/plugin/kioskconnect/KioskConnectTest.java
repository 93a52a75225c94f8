/*
 * Drives the KioskConnect plugin end to end under Robolectric. Each test starts from an
 * establishConnection call and builds the intent the plugin started into a real
 * WiFiConnectActivity. It then scans a QR code, fakes the Wi-Fi join through the shadow
 * WifiManager and checks what the connected screen serves. That is either answers to the commands
 * a KioskStandIn issues over HTTP, or a REST server on port 50000 read with HttpURLConnection.
 * Tests end by letting the activity finish and handing its result to the plugin through
 * Host.answer; tearDown destroys any activity still alive and stops the kiosk server.
 */
package com.brimevik.plugin.kioskconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import kiosk.KioskStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import testing.FakeMediaStore;
import testing.Host;

/**
 * KioskConnect opens WiFiConnectActivity, which joins the scanned kiosk Wi-Fi and
 * serves the kiosk: by the vallenor client against the kiosk stand-in, or by the REST service.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskConnectTest {

	/**
	 * Holds the image files registered in the fake media store; JUnit deletes the folder after
	 * each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so every test gets its own plugin and Host.
	 */
	private final Host host = new Host(new KioskConnect());
	/**
	 * The intent the plugin started; screenEnds answers exactly this request, so it must be the
	 * one setUp received.
	 */
	private Intent screen;
	private ActivityController<WiFiConnectActivity> controller;
	private WiFiConnectActivity activity;
	/**
	 * Set only by tests that start a KioskStandIn; null tells tearDown there is no server to stop.
	 */
	private KioskStandIn kiosk;

	@Before
	public void setUp() throws Exception {
		// Two images in bucket 100 and one 4000x3000 image in bucket 300, which the full-size
		// download check later reads back at half size.
		FakeMediaStore media = FakeMediaStore.install();
		media.addImage(tmp.getRoot(), 7, "100", "Urlaub", 640, 480);
		media.addImage(tmp.getRoot(), 8, "100", "Urlaub", 480, 640);
		media.addImage(tmp.getRoot(), 10, "300", "Panorama", 4000, 3000);
		// textColor 0x00AA00 carries no alpha byte; the first test expects the screen to show it
		// as the opaque 0xFF00AA00.
		host.execute("establishConnection", "[{colors: {textColor: " + 0x00AA00 + ", titleColor: 0}}]");
		screen = host.started();
		// Fails early unless establishConnection launched WiFiConnectActivity.
		assertEquals(WiFiConnectActivity.class.getName(), screen.getComponent().getClassName());
		// setup() runs create, start and resume, so the scan button exists and is clickable when
		// the tests use it.
		controller = Robolectric.buildActivity(WiFiConnectActivity.class, screen).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// The REST test destroys the activity itself, so this check keeps tearDown from running
		// the lifecycle a second time.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (kiosk != null) {
			kiosk.stop();
		}
	}

	private WifiManager wifi() {
		return (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}

	/** Taps the scan button and hands the scanner's result back, as the returning scanner does. */
	private void scan(String qrCode) {
		scan(controller, qrCode);
	}

	/**
	 * Static and controller-based, so a second screen can scan the same way, as the thirty-second
	 * warning test needs.
	 */
	private static void scan(ActivityController<WiFiConnectActivity> controller, String qrCode) {
		WiFiConnectActivity activity = controller.get();
		activity.findViewById(R.id.scanWifiCodeButton).performClick();
		// The click must start the scanner for a result; popping it here means each scan sees only
		// its own request.
		Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		assertEquals(new ComponentName(activity, CaptureActivity.class), scanner.getComponent());
		// The result is delivered between pause and resume, the order in which a returning
		// activity hands back its result.
		controller.pause();
		shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrCode));
		controller.resume().postResume();
	}

	/** Scans the code, waits until the network was added and enabled, then reports it connected. */
	private void connect(String ssid) {
		wifi().setWifiEnabled(true);
		scan("WIFI:T:WPA;S:" + ssid + ";P:geheim;;");
		// This progress dialog must be showing while the join is pending, and the end of connect
		// checks that it closed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(activity.getString(R.string.establishing_connection), shadowOf(progress).getMessage().toString());
		// The join does not happen at once, so the test polls until the shadow records an enabled
		// network.
		Host.idleUntil(() -> shadowOf(wifi()).getLastEnabledNetwork() != null);
		// getLastEnabledNetwork returns a pair whose first element is the network id, used to look
		// up the saved configuration.
		WifiConfiguration added = shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
		// Android stores plain-text SSIDs and pre-shared keys inside double quotes.
		assertEquals("\"" + ssid + "\"", added.SSID);
		assertEquals("\"geheim\"", added.preSharedKey);
		// Exactly one key-management bit may be set and it must be WPA_PSK; any extra bit would
		// make the cardinality 2.
		assertEquals("PSK only", 1, added.allowedKeyManagement.cardinality());
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		// The connection is faked as completed on the scanned SSID, and the state-change broadcast
		// lets the screen notice it.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// Success shows only in the layout: the serve container appears and the connect container
		// is hidden.
		Host.idleUntil(() -> activity.findViewById(R.id.serveMediaContainer).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.wifiConnectContainer).getVisibility());
		assertFalse(progress.isShowing());
	}

	/**
	 * Waits until the activity finishes on its own, then passes its result code and intent to the
	 * plugin for the original screen intent and returns what the plugin answers.
	 */
	private PluginResult screenEnds() {
		Host.idleUntil(activity::isFinishing);
		return host.answer(screen, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	@Test
	public void kodakKioskCommandsThePhoneUntilItTerminates() throws Exception {
		// KioskStandIn issues these commands in this order; the assertions below look for the
		// phone's matching POST for each.
		kiosk = KioskStandIn.start(KioskStandIn.DEFAULT_PORT, "GetVersion", "GetAlbumsMetaData",
				"GetPhotosMetaData=100", "GetStatus");
		// Shows establishConnection's textColor reached the screen with the alpha made opaque:
		// 0x00AA00 became 0xFF00AA00.
		assertEquals(0xFF00AA00, ((TextView) activity.findViewById(R.id.textView1)).getCurrentTextColor());

		// This SSID's prefix picks the kiosk-command path, while the REST test's kioskwifi prefix
		// picks the REST server.
		connect("kodak.4711");

		assertEquals(PluginResult.Status.OK, screenEnds().getStatus());
		// Joining every received line gives one string to search, and the first assertion prints
		// it if it fails.
		String posts = String.join("\n", kiosk.received());
		assertTrue(posts, posts.contains("POST /Phone/Version"));
		assertTrue(posts.contains("<app_version>1.0</app_version>"));
		// Album 100 is reported with two photos, matching the two images setUp put into that
		// bucket.
		assertTrue(posts.contains("<album><id>100</id><title>Urlaub</title><number_of_photos>2</number_of_photos></album>"));
		assertTrue(posts.contains("<total_photos>2</total_photos>"));
		assertTrue(posts.contains("POST /Phone/Status"));
		// The session must end because terminate was handed out, not through an error or timeout.
		assertTrue(kiosk.terminateHandedOut());
	}

	private static String get(String path) throws IOException {
		return new String(getBytes(path), "UTF-8");
	}

	private static byte[] getBytes(String path) throws IOException {
		// getInputStream throws IOException on an HTTP error status, so every path used here must
		// answer with status 200.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:50000" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo copies until end of stream, so the full body is read before the stream is
			// closed.
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/**
	 * A successful connect means something listens on the port; try-with-resources closes the
	 * probe socket at once.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void kioskWifiServesTheMediaLibraryOverRest() throws Exception {
		connect("kioskwifi.k2");
		// The REST server is not listening the moment the screen switches, so the test polls until
		// port 50000 accepts; the discovery port 19201 must be open by then too.
		Host.idleUntil(() -> listening(50000));
		assertTrue("discovery server", listening(19201));

		// The two albums are 100 and 300 in no fixed order, so the Urlaub entry is chosen by its
		// id.
		JSONArray albums = new JSONArray(get("/albums"));
		assertEquals(2, albums.length());
		JSONObject urlaub = albums.getJSONObject(0).getString("id").equals("100") ? albums.getJSONObject(0)
				: albums.getJSONObject(1);
		assertEquals("Urlaub", urlaub.getString("name"));
		assertEquals(2, urlaub.getInt("imageCount"));
		// The sample image is 7, one of the two images of bucket 100.
		assertEquals("7", urlaub.getString("sampleImageId"));
		JSONArray images = new JSONArray(get("/albums/100/images"));
		assertEquals("8", images.getJSONObject(1).getString("id"));
		assertEquals("IMG_8.jpg", images.getJSONObject(1).getString("filename"));
		// Unknown album and image ids answer a JSON object with error "invalid id" and a success
		// status, or getInputStream would have thrown.
		assertEquals("invalid id", new JSONObject(get("/albums/999/images")).getString("error"));
		assertEquals("invalid id", new JSONObject(get("/images/99/full")).getString("error"));

		// A JPEG starts with the bytes 0xFF 0xD8, so this checks the thumbnail is a JPEG.
		byte[] thumb = getBytes("/images/7/thumb");
		assertEquals(0xFF, thumb[0] & 0xFF);
		assertEquals(0xD8, thumb[1] & 0xFF);
		// The 4000x3000 image comes back at 2000x1500, half of each side; inJustDecodeBounds reads
		// only its size.
		byte[] full = getBytes("/images/10/full");
		android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(full, 0, full.length, bounds);
		assertEquals(2000, bounds.outWidth);
		assertEquals(1500, bounds.outHeight);

		get("/closeConnection");
		assertEquals(PluginResult.Status.OK, screenEnds().getStatus());
		// After destroy neither port accepts connections, so both servers stop with the activity.
		controller.pause().stop().destroy();
		assertFalse(listening(50000));
		assertFalse(listening(19201));
	}

	@Test
	public void backWhileServingAsksToConfirm() {
		connect("kioskwifi.k3");

		// Back while serving must not finish the screen; it shows a confirmation whose positive
		// button ends the screen with OK.
		activity.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.backButtonWarning), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(PluginResult.Status.OK, screenEnds().getStatus());
	}

	@Test
	public void aCodeThatIsNoWifiCodeLeavesTheScreenWaiting() {
		// A URL is no Wi-Fi code: no dialog opens, no network is configured and the connect layout
		// stays shown.
		scan("https://example.org/not-a-wifi-code");
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiConnectContainer).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.serveMediaContainer).getVisibility());
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
	}

	@Test
	public void warnsWhenNoConnectionCameUpAfterThirtySeconds() throws Exception {
		wifi().setWifiEnabled(true);
		// This SSID is never reported connected, so only the timeout can close the progress
		// dialog.
		scan("WIFI:T:WPA;S:kodak.far-away;P:geheim;;");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A second screen scans as well and is left before the 30 s are up.
		ActivityController<WiFiConnectActivity> left = Robolectric.buildActivity(WiFiConnectActivity.class, screen)
				.setup();
		// A second screen from the same intent scans the same code; its progress dialog is the
		// latest one right after its scan.
		scan(left, "WIFI:T:WPA;S:kodak.far-away;P:geheim;;");
		ProgressDialog leftProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Paused and stopped before the timeout, so its warning has to wait until the screen
		// returns.
		left.pause().stop();

		// Waits the thirty seconds in real time, then polls until the first screen's progress
		// dialog has closed.
		Thread.sleep(30000);
		Host.idleUntil(() -> !progress.isShowing());

		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.noWifiWarning), shadowOf(warning).getMessage().toString());
		// The warning belongs to the first screen, which still offers the connect layout.
		assertEquals(activity, warning.getOwnerActivity());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiConnectContainer).getVisibility());

		// The left screen shows its warning on return, and is resumed once.
		int[] resumed = { 0 };
		// Counts only the left screen's resumes; exactly one is expected, so showing the warning
		// must not resume the screen again.
		activity.getApplication().registerActivityLifecycleCallbacks(new ResumeCounter(left.get(), resumed));
		left.start().resume().postResume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, resumed[0]);
		assertFalse(leftProgress.isShowing());
		AlertDialog leftWarning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(left.get(), leftWarning.getOwnerActivity());
		assertTrue(leftWarning.isShowing());
		left.pause().stop().destroy();
	}

	/**
	 * Lifecycle callbacks that add one to resumed[0] for each resume of one activity; the array
	 * lets the test read the count the callback writes, and all other callbacks do nothing.
	 */
	private static class ResumeCounter implements Application.ActivityLifecycleCallbacks {
		private final Activity counted;
		private final int[] resumed;

		ResumeCounter(Activity counted, int[] resumed) {
			this.counted = counted;
			this.resumed = resumed;
		}

		public void onActivityResumed(Activity a) {
			// Compared by identity, so resumes of other activities, such as the first screen, are
			// not counted.
			resumed[0] += a == counted ? 1 : 0;
		}

		public void onActivityCreated(Activity a, Bundle state) {
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityPaused(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle state) {
		}

		public void onActivityDestroyed(Activity a) {
		}
	}

	@Test
	public void opaqueColorsBeyondTheIntRangeColorTheScreen() throws Exception {
		// 0xFF0000AAL and 0xFF000000L are longs above Integer.MAX_VALUE; the screen must still
		// show the text color as the int 0xFF0000AA.
		host.execute("establishConnection", "[{colors: {textColor: " + 0xFF0000AAL + ", titleColor: " + 0xFF000000L + "}}]");

		// The second establishConnection starts another screen intent, which is built as its own
		// activity.
		WiFiConnectActivity second = Robolectric.buildActivity(WiFiConnectActivity.class, host.started()).setup().get();

		assertEquals(0xFF0000AA, ((TextView) second.findViewById(R.id.textView1)).getCurrentTextColor());
	}
}
