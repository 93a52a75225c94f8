/*
 * Runs KioskConnectService's Wi-Fi server directly, without the plugin or screen, against a
 * KioskStandIn on 127.0.0.1. serve() starts the kiosk server with a scripted command list and then
 * the phone's server with a Listener. Each test waits on the listener's latch for the session to
 * end, then checks which end callback fired and what the phone posted. The scripts cover images
 * and missing media, a 401 answer and an emergency stop.
 */
package com.vallenor.kioskconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kiosk.KioskStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.FakeMediaStore;

/**
 * The phone answers the kiosk's commands over HTTP; the kiosk is the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskConnectServiceTest {

	/**
	 * An image's content URI is this prefix plus its media id; the video URI lies outside the
	 * images table.
	 */
	private static final String IMAGE_URI = "content://media/external/images/media/";
	private static final String VIDEO_URI = "content://media/external/video/media/8";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KioskStandIn kiosk;
	/**
	 * One listener per test; its latch opens on the first end callback and stays open.
	 */
	private final Listener listener = new Listener();

	private static class Listener implements KioskTransferListener {
		final CountDownLatch ended = new CountDownLatch(1);
		/**
		 * volatile because the server side writes it while the test thread reads it after await
		 * returns.
		 */
		volatile String how;

		public void kioskWifiServerStarted() {
		}

		public void kioskWifiServerTerminated() {
			end("terminated");
		}

		public void kioskWifiServerTerminatedWithError() {
			end("error");
		}

		public void kioskWifiServerTerminatedUnauthorized() {
			end("unauthorized");
		}

		/**
		 * The kind is written before countDown, so a test returning from await sees the kind that
		 * ended the session.
		 */
		private void end(String how) {
			this.how = how;
			ended.countDown();
		}
	}

	@Before
	public void setUp() throws Exception {
		FakeMediaStore media = FakeMediaStore.install();
		media.addImage(tmp.getRoot(), 7, "100", "Urlaub", 640, 480);
		media.addImage(tmp.getRoot(), 8, "100", "Urlaub", 480, 640);
		media.addImage(tmp.getRoot(), 9, "200", "Familie", 320, 240);
	}

	@After
	public void tearDown() {
		if (kiosk != null) {
			kiosk.stop();
		}
	}

	private KioskConnectService serve(String... commands) throws Exception {
		kiosk = KioskStandIn.start(KioskStandIn.DEFAULT_PORT, commands);
		KioskConnectService service = new KioskConnectService(RuntimeEnvironment.getApplication());
		service.startWiFiServer(listener, null);
		return service;
	}

	/**
	 * Returns the first request line for that path; the trailing space keeps a longer path that
	 * starts the same from matching.
	 */
	private String posted(String path) {
		for (String line : kiosk.received()) {
			if (line.startsWith("POST " + path + " ")) {
				return line;
			}
		}
		// The failure message lists everything received, to show what the phone did post.
		throw new AssertionError("nothing posted to " + path + " in " + kiosk.received());
	}

	/** Sockets this process holds open, the kiosk stand-in's among them. */
	private static int openSockets() throws IOException {
		int sockets = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				sockets += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (IOException closedMeanwhile) {
				// not open any more
			}
		}
		return sockets;
	}

	@Test
	public void answersEachCommandOfTheKioskUntilTerminate() throws Exception {
		// Baseline for the socket leak check at the end of the test.
		int socketsBefore = openSockets();
		// Ids 7 and 8 exist; the video URI is no image and id 99 is not stored, so both of those
		// must answer NO-DATA.
		serve("GetVersion", "GetAlbumsMetaData", "GetPhotosMetaData=100", "GetThumbnailImage=" + IMAGE_URI + "7",
				"GetFullResolutionImage=" + IMAGE_URI + "8", "GetFullResolutionImage=" + VIDEO_URI,
				"GetFullResolutionImage=" + IMAGE_URI + "99", "GetStatus");

		assertTrue(listener.ended.await(30, TimeUnit.SECONDS));
		assertEquals("terminated", listener.how);

		assertTrue(posted("/Phone/Version").contains("<sdk_version>2.0.0.0</sdk_version>"));
		String albums = posted("/Phone/Albums");
		assertTrue(albums, albums.contains("<total_albums>2</total_albums>"));
		assertTrue(albums.contains("<album><id>100</id><title>Urlaub</title><number_of_photos>2</number_of_photos></album>"));
		String photos = posted("/Phone/Photos");
		assertTrue(photos, photos.contains("<total_photos>2</total_photos>"));
		assertTrue(photos.contains("<id>" + IMAGE_URI + "8</id><title>IMG_8.jpg</title><original_width>480</original_width>"
				+ "<original_height>640</original_height>"));
		// The thumbnail post must carry image/jpeg and a byte count starting with a non-zero
		// digit.
		assertTrue(posted("/Phone/Thumbnail").matches(".*Content-Type=image/jpeg [1-9]\\d* bytes"));
		List<String> lines = kiosk.received();
		// The line after a command line is the phone's answer to that command.
		String full = lines.get(lines.indexOf("command GetFullResolutionImage=" + IMAGE_URI + "8") + 1);
		assertEquals(tmp.getRoot().toPath().resolve("IMG_8.jpg").toFile().length() + " bytes",
				full.substring(full.lastIndexOf(' ', full.length() - 7) + 1));
		String missing = lines.get(lines.indexOf("command GetFullResolutionImage=" + VIDEO_URI) + 1);
		assertTrue(missing, missing.startsWith("POST /Phone/FullResolution") && missing.contains("NO-DATA=image not found"));
		String gone = lines.get(lines.indexOf("command GetFullResolutionImage=" + IMAGE_URI + "99") + 1);
		assertTrue(gone, gone.startsWith("POST /Phone/FullResolution") && gone.contains("NO-DATA=image not found"));
		assertTrue(posted("/Phone/Status").contains("<battery_level>"));
		// Each poll's connection is closed: what stays open is the session's own client and the stand-in.
		long end = System.currentTimeMillis() + 5000;
		while (openSockets() > socketsBefore + 5 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(openSockets() + " sockets open", openSockets() <= socketsBefore + 5);
	}

	@Test
	public void endsAsUnauthorizedWhenTheKioskAnswers401() throws Exception {
		// After the 401 the session must end as unauthorized; keeping only command lines, "command
		// 401" has to be the last one.
		serve("GetVersion", "401");

		assertTrue(listener.ended.await(30, TimeUnit.SECONDS));
		assertEquals("unauthorized", listener.how);
		List<String> lines = kiosk.received();
		lines.removeIf(line -> !line.startsWith("command "));
		assertEquals("no request after the 401", "command 401", lines.get(lines.size() - 1));
	}

	@Test
	public void emergencyStopPostsUserTermination() throws Exception {
		// Twelve NoCommand replies keep the session polling; the stop is sent once the first
		// request has arrived, so it comes mid-session.
		KioskConnectService service = serve("NoCommand", "NoCommand", "NoCommand", "NoCommand", "NoCommand",
				"NoCommand", "NoCommand", "NoCommand", "NoCommand", "NoCommand", "NoCommand", "NoCommand");
		while (kiosk.received().isEmpty()) {
			Thread.sleep(50);
		}
		// An emergency stop ends through the error callback and posts UserTermination to the
		// kiosk.
		service.emergencyStopWifiServer();

		assertTrue(listener.ended.await(30, TimeUnit.SECONDS));
		assertEquals("error", listener.how);
		posted("/Phone/UserTermination");
		// Equal counts 600 ms apart show that polling has stopped.
		Thread.sleep(600);
		int requests = kiosk.received().size();
		Thread.sleep(600);
		assertEquals("no more polling after the stop", requests, kiosk.received().size());
	}
}
