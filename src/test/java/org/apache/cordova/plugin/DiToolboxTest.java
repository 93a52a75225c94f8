/*
 * Robolectric tests of the DiToolbox plugin through Host: imageResize reads a JPEG from a file URI
 * and writes a down-scaled JPEG named after it into the activity's files dir, and clearCache
 * answers OK and clears the web view on the main thread. Bad arguments and write failures are
 * expected as JSON_EXCEPTION, and unknown actions as ILLEGAL_ACCESS_EXCEPTION.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.FakeMediaStore;
import testing.Host;

/**
 * Image down-scaling to a JPEG in the files dir, and clearing the web view's cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DiToolboxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new test instance per method, so each test gets its own activity and plugin.
	 */
	private final Host host = new Host(new DiToolbox());

	@Test
	public void imageResizeHalvesUntilBothEdgesFitAndWritesAJpeg() throws Exception {
		// The store is not installed; it is used only to write the JPEG, which the plugin then
		// reads by file URI.
		File photo = new FakeMediaStore().addImage(tmp.getRoot(), 1, "1", "Kamera", 1000, 600);

		PluginResult result = host.execute("imageResize", "['" + Uri.fromFile(photo) + "', '300', '80']");

		assertEquals(PluginResult.Status.OK, result.getStatus());
		File resized = new File(Uri.parse(new JSONObject(result.getMessage()).getString("resultUri")).getPath());
		// The output name is the source file name with ".jpg" appended, so IMG_1.jpg becomes
		// IMG_1.jpg.jpg.
		assertEquals(new File(host.activity.getFilesDir(), "IMG_1.jpg.jpg").getCanonicalPath(), resized.getCanonicalPath());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(resized.getPath(), bounds);
		// 1000x600 -> 500x300 -> 250x150
		assertEquals(250, bounds.outWidth);
		assertEquals(150, bounds.outHeight);
		assertEquals("image/jpeg", bounds.outMimeType);
	}

	@Test
	public void imageResizeAnswersJsonExceptionForANonNumericArgument() throws Exception {
		File photo = new FakeMediaStore().addImage(tmp.getRoot(), 1, "1", "Kamera", 100, 60);

		// A size argument that is not a number ends in JSON_EXCEPTION, not in a crash.
		PluginResult result = host.execute("imageResize", "['" + Uri.fromFile(photo) + "', 'groß', '80']");

		assertEquals(PluginResult.Status.JSON_EXCEPTION, result.getStatus());
	}

	@Test
	public void imageResizeAnswersJsonExceptionWhenTheJpegCannotBeWritten() throws Exception {
		// Id 2 gives IMG_2.jpg.jpg, so the blocking folder does not clash with the first test's
		// output.
		File photo = new FakeMediaStore().addImage(tmp.getRoot(), 2, "1", "Kamera", 100, 60);
		// A folder stands where the JPEG would go.
		assertTrue(new File(host.activity.getFilesDir(), "IMG_2.jpg.jpg").mkdirs());

		PluginResult result = host.execute("imageResize", "['" + Uri.fromFile(photo) + "', '300', '80']");

		assertEquals(PluginResult.Status.JSON_EXCEPTION, result.getStatus());
	}

	@Test
	public void clearCacheAnswersOkAndClearsTheWebViewOnTheUiThread() throws Exception {
		// The list is synchronized because clearCache may be called from a thread other than the
		// test's.
		List<Thread> clearedOn = Collections.synchronizedList(new ArrayList<Thread>());
		DiToolbox toolbox = new DiToolbox();
		Host toolboxHost = new Host(toolbox);
		// Initializing again swaps in a web view that records the calling thread instead of
		// clearing anything.
		toolbox.initialize(toolboxHost.activity, new CordovaWebView(toolboxHost.activity) {
			@Override
			public void clearCache(boolean includeDiskFiles) {
				clearedOn.add(Thread.currentThread());
			}
		});

		PluginResult result = toolboxHost.execute("clearCache", "[]");

		assertEquals(PluginResult.Status.OK, result.getStatus());
		// The OK result can come before the clear, so the main looper is run until the recorded
		// call appears.
		Host.idleUntil(() -> !clearedOn.isEmpty());
		assertEquals(Looper.getMainLooper().getThread(), clearedOn.get(0));
	}

	@Test
	public void anyOtherActionAnswersIllegalAccess() throws Exception {
		assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, host.execute("deleteEverything", "[]").getStatus());
	}
}
