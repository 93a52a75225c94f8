/*
 * Tests three parts that work without the plugin's own screen. ServeMediaLibraryFragment is added
 * to a plain support FragmentActivity, joins a scanned Wi-Fi with connectivity faked through
 * Robolectric shadows, and is polled over its REST server on port 50000.
 * KioskConnectServiceFragment is checked to be one retained headless fragment per activity, and
 * WifiConfig for QR parsing, kiosk type by SSID and a parcel round trip.
 */
package com.brimevik.plugin.kioskconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.brimevik.lib.kioskconnectlib.KioskConnectService;
import com.brimevik.plugin.kioskconnect.view.ServeMediaLibraryFragment;
import com.brimevik.plugin.kioskconnect.wifi.WifiConfig;
import com.brimevik.plugin.kioskconnect.wifi.WifiConfig.WiFiKioskType;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import testing.FakeMediaStore;
import testing.Host;

/**
 * The serve-media fragment, the headless service fragment and
 * WifiConfig, each hosted in a plain support FragmentActivity where they need one.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built per test instance and already resumed by setup().
	 */
	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

	@Test
	public void serveMediaFragmentJoinsTheScannedWifiShowsItAndStartsTheService() throws Exception {
		// A single 64x48 image in bucket 100, so /albums must answer exactly one album.
		FakeMediaStore.install().addImage(tmp.getRoot(), 7, "100", "Urlaub", 64, 48);
		ServeMediaLibraryFragment fragment = new ServeMediaLibraryFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit now, so the fragment's views exist before the scan button is clicked.
		activity.getSupportFragmentManager().executePendingTransactions();
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);

		activity.findViewById(R.id.scanWifiCodeButton).performClick();
		Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The password holds a backslash-escaped semicolon; the SSID assertion shows the code
		// still parses into one network.
		shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "WIFI:T:WPA;S:kioskwifi.shop;P:pass\\;word;;"));
		assertEquals("\"kioskwifi.shop\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("kioskwifi.shop");
		shadowOf(wifi).setConnectionInfo(info);
		// Both the Wi-Fi connection info and the connectivity state are faked as connected before
		// the broadcast; its action string equals WifiManager.NETWORK_STATE_CHANGED_ACTION.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		// The fragment shows the connected SSID only once it has handled the broadcast.
		Host.idleUntil(() -> "kioskwifi.shop".equals(
				((TextView) activity.findViewById(R.id.connectedWiFiTextView)).getText().toString()));

		// The click starts the service; the poll counts any exception as not ready yet and ends
		// once /albums parses as an array of one album.
		activity.findViewById(R.id.restartServiceButton).performClick();
		try {
			Host.idleUntil(() -> {
				try (InputStream in = new URL("http://127.0.0.1:50000/albums").openStream()) {
					return new JSONArray(new String(in.readAllBytes(), "UTF-8")).length() == 1;
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			// The fragment itself never stops the service it started.
			Field service = ServeMediaLibraryFragment.class.getDeclaredField("kioskConnectService");
			service.setAccessible(true);
			((KioskConnectService) service.get(fragment)).stopService();
		}
	}

	@Test
	public void serviceFragmentIsOneRetainedHeadlessFragmentPerActivity() {
		KioskConnectServiceFragment first = KioskConnectServiceFragment.getRestServiceHelper(activity);
		// Runs the pending commit so the second lookup finds the fragment already added.
		activity.getSupportFragmentManager().executePendingTransactions();

		// The same activity yields the same fragment, retained across re-creation and without a
		// view; another activity gets its own.
		assertSame(first, KioskConnectServiceFragment.getRestServiceHelper(activity));
		assertTrue(first.getRetainInstance());
		assertNull(first.getView());
		FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		assertNotSame(first, KioskConnectServiceFragment.getRestServiceHelper(other));
	}

	@Test
	public void wifiConfigParsesQrCodesAndTellsTheKioskType() throws Exception {
		// The escaped semicolon stays in the password as written, backslash included.
		WifiConfig kodak = WifiConfig.parseFromQRCode("WIFI:T:WPA;S:kodak.00000000-0000;P:example\\;pass;;");
		assertEquals("kodak.00000000-0000", kodak.getSsid());
		assertEquals("example\\;pass", kodak.getPassword());
		assertEquals(WiFiKioskType.KODAK, kodak.getKioskType());
		// An SSID carrying both prefixes is typed by its kioskwifi part; one with neither, and
		// null, give UNKNOWN rather than an exception.
		assertEquals(WiFiKioskType.BRIMEVIK, WifiConfig.checkType("kodak.kioskwifi.1"));
		assertEquals(WiFiKioskType.UNKNOWN, WifiConfig.checkType("Zuhause"));
		assertEquals(WiFiKioskType.UNKNOWN, WifiConfig.checkType(null));
		// An open-network code without password and a plain string must both throw; any exception
		// type passes.
		for (String notWifi : new String[] { "WIFI:T:nopass;S:open;;", "hello" }) {
			try {
				WifiConfig.parseFromQRCode(notWifi);
				fail(notWifi);
			} catch (Exception expected) {
				// no SSID or password
			}
		}
	}

	@Test
	public void wifiConfigSurvivesAParcelRoundTripWithANullField() {
		// Parcel.obtain returns a parcel from a pool; the position is reset to 0 after writing so
		// createFromParcel reads from the start.
		Parcel parcel = Parcel.obtain();
		// A null password checks that null survives the round trip instead of coming back as some
		// other value.
		new WifiConfig("kioskwifi.7", null).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		WifiConfig back = WifiConfig.CREATOR.createFromParcel(parcel);

		assertEquals("kioskwifi.7", back.getSsid());
		assertNull(back.getPassword());
	}
}
