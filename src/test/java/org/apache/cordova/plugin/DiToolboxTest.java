package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.TimeUnit;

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
 * Jobs 2 and 3: image down-scaling to a JPEG in the files dir, and clearing the web view's cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DiToolboxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Host host = new Host(new DiToolbox());

	@Test
	public void imageResizeHalvesUntilBothEdgesFitAndWritesAJpeg() throws Exception {
		File photo = new FakeMediaStore().addImage(tmp.getRoot(), 1, "1", "Kamera", 1000, 600);

		PluginResult result = host.execute("imageResize", "['" + Uri.fromFile(photo) + "', '300', '80']");

		assertEquals(PluginResult.Status.OK, result.getStatus());
		File resized = new File(Uri.parse(new JSONObject(result.getMessage()).getString("resultUri")).getPath());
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

		PluginResult result = host.execute("imageResize", "['" + Uri.fromFile(photo) + "', 'groß', '80']");

		assertEquals(PluginResult.Status.JSON_EXCEPTION, result.getStatus());
	}

	@Test
	public void clearCacheAnswersOkAndClearsTheWebViewOnTheThreadPool() throws Exception {
		PluginResult result = host.execute("clearCache", "[]");

		assertEquals(PluginResult.Status.OK, result.getStatus());
		host.activity.getThreadPool().shutdown();
		assertTrue(host.activity.getThreadPool().awaitTermination(10, TimeUnit.SECONDS));
		assertTrue(shadowOf(host.webView).wasClearCacheCalled());
	}

	@Test
	public void anyOtherActionAnswersIllegalAccess() throws Exception {
		assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, host.execute("deleteEverything", "[]").getStatus());
	}
}
