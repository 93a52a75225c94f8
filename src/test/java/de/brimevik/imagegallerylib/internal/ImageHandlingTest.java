/*
 * Robolectric tests for image handling, with two JPEGs in a temp folder registered as MediaStore
 * rows (id 7 at 640x480 and id 9 at 320x240). Thumbnail loading is checked through
 * ThumbnailProvider, temp-file handling through AndroidUtils, and id lookup through
 * ImageInfo.createFromMediaUri. The thumbnail test depends on Host.idleUntil, which runs the main
 * looper so the background load can post its result to the view.
 */
package de.brimevik.imagegallerylib.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import de.brimevik.imagegallerylib.internal.imagehandling.ImageViewTagInfo;
import de.brimevik.imagegallerylib.internal.imagehandling.ThumbnailDrawable;
import de.brimevik.imagegallerylib.internal.imagehandling.ThumbnailProvider;
import de.brimevik.imagegallerylib.internal.utils.AndroidUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.FakeMediaStore;
import testing.Host;

/**
 * MediaStore thumbnails loaded off the UI thread, the temp-file
 * helpers, and ImageInfo's order by the given ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHandlingTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so every test writes its
	 * JPEGs into an empty directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// install registers the provider under the "media" authority and returns that registered
		// instance, so rows added to it are what MediaStore queries see.
		FakeMediaStore media = FakeMediaStore.install();
		// Both images share bucket "100", and their fill colours come from the id: red is 7*40%256
		// = 24 for id 7 and 9*40%256 = 104 for id 9.
		media.addImage(tmp.getRoot(), 7, "100", "Urlaub", 640, 480);
		media.addImage(tmp.getRoot(), 9, "100", "Urlaub", 320, 240);
	}

	@Test
	public void thumbnailProviderShowsAPlaceholderThenTheThumbnail() {
		ImageView view = new ImageView(context);
		view.setTag(new ImageViewTagInfo());
		// The 8x8 placeholder is small on purpose, so a drawable wider than 8 pixels later shows
		// that the real thumbnail replaced it.
		ThumbnailProvider provider = new ThumbnailProvider(context.getContentResolver(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		provider.createThumbnailAsyncExt(view, 7);

		// The check runs before the looper has idled, so the drawable can only be the one set
		// synchronously by the call.
		assertTrue(view.getDrawable() instanceof ThumbnailDrawable);
		Host.idleUntil(() -> ((ImageViewTagInfo) view.getTag()).loadedImageId == 7);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertTrue(shown.getWidth() > 8);

		// Rebound to 9 and back to 7 before 9 has loaded: the view ends up showing 7.
		provider.createThumbnailAsyncExt(view, 9);
		provider.createThumbnailAsyncExt(view, 7);
		// Waiting until the drawable is no longer a ThumbnailDrawable means the last pending load,
		// for 9 or for 7, has landed.
		Host.idleUntil(() -> !(view.getDrawable() instanceof ThumbnailDrawable));
		Bitmap shownAgain = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		int centerAgain = shownAgain.getPixel(shownAgain.getWidth() / 2, shownAgain.getHeight() / 2);
		// The centre red of image 7 is about 24 and of image 9 about 104, so a tolerance of 20
		// allows for JPEG and scaling loss but still tells the two images apart.
		assertTrue(Math.abs(Color.red(center) - Color.red(centerAgain)) < 20);
	}

	@Test
	public void tempFileHelpersSaveBlobsAndBitmapsAndDeleteThem() throws Exception {
		File blob = AndroidUtils.saveToInternalTempFile(new byte[] { 1, 2, 3 }, "bin", context);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(blob.toPath()));
		File jpeg = AndroidUtils.saveBitmapToTempFile(context, Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		// The bitmap helper writes into the external cache dir, unlike the blob helper above, so
		// the two delete helpers below each find exactly one file.
		assertEquals(context.getExternalCacheDir(), jpeg.getParentFile());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is decoded, which gives size and MIME type without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		assertEquals(30, bounds.outWidth);

		// An unrelated file in the files dir checks that the delete helpers count and remove only
		// their own temp files.
		context.openFileOutput("profile.json", Context.MODE_PRIVATE).close();

		assertEquals(1, AndroidUtils.deleteExternalCacheFiles(context));
		assertEquals(1, AndroidUtils.deleteInternalTempFiles(context));
		assertTrue(!jpeg.exists() && !blob.exists());
		assertArrayEquals("the app's other files stay", new String[] { "profile.json" }, context.fileList());
	}

	@Test
	public void imageInfosFollowTheOrderOfTheGivenIdsAndSkipUnknownOnes() {
		// Id 99 has no row in the fake store, and the requested order 9, 99, 7 is expected to come
		// back as 9 then 7.
		ArrayList<ImageInfo> infos = ImageInfo.createFromMediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new long[] { 9, 99, 7 }, context.getContentResolver());

		assertEquals(2, infos.size());
		assertEquals("IMG_9.jpg", infos.get(0).getMediaFile().getName());
		assertEquals("IMG_7.jpg", infos.get(1).getMediaFile().getName());
	}

	/**
	 * An empty id array is expected to be rejected with IllegalArgumentException rather than
	 * giving an empty list.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void imageInfosNeedIds() {
		ImageInfo.createFromMediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new long[0],
				context.getContentResolver());
	}
}
