/*
 * Tests ImageGalleryPlugin through Host. pick-single sends the system picker and answers one
 * image's MediaStore metadata. pick-multiple starts the album list, whose grid screens return
 * selections that the list gathers and the plugin answers as rescaled files. Helpers open albums,
 * wait for adapters to fill and tap grid cells; results are handed between activities by hand with
 * receiveResult. Other tests build the grid screen alone with the extras the album list passes,
 * checking counts, limits and the too-few-photos dialog, plus the small actions cleanup,
 * collectgarbage, getmemory and closekeyboard.
 */
package de.brimevik.imagegallerylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testing.FakeMediaStore;
import testing.Host;

/**
 * Single pick through the system picker, multiple pick through the album list and
 * image grid screens, and the plugin's small actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Host host = new Host(new ImageGalleryPlugin());

	@Before
	public void setUp() throws Exception {
		FakeMediaStore media = FakeMediaStore.install();
		// Images 7 and 8 are in bucket 100 and image 9 alone in bucket 200; the 800x600 size of
		// image 9 drives the rescale checks.
		media.addImage(tmp.getRoot(), 7, "100", "Urlaub", 1600, 1200);
		media.addImage(tmp.getRoot(), 8, "100", "Urlaub", 1200, 1600);
		media.addImage(tmp.getRoot(), 9, "200", "Familie", 800, 600);
	}

	@Test
	public void pickSingleAnswersThePickedImageFromMediaStore() throws Exception {
		// pick-single answers NO_RESULT at once and answers for real once the picker returns.
		assertEquals(PluginResult.Status.NO_RESULT, host.execute("pick-single", "[{maxSelection: 1}]").getStatus());
		Intent picker = host.started();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());

		// The picker answers a content URI whose last segment is media id 8.
		PluginResult result = host.answer(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));

		JSONObject image = new JSONObject(result.getMessage());
		// The answer is built from the media store's values for image 8: path, title, orientation
		// and time taken.
		assertEquals(new File(tmp.getRoot(), "IMG_8.jpg").getPath(), image.getString("mediaFile"));
		assertEquals("IMG_8.jpg", image.getString("mediaTitle"));
		assertEquals("90", image.getString("exifOrientation"));
		assertEquals(1700000000008L, image.getLong("timestampTaken"));

		host.execute("pick-single", "[{maxSelection: 1}]");
		// A cancelled pick answers ERROR with the message "No Result".
		PluginResult cancelled = host.answer(host.started(), Activity.RESULT_CANCELED, null);
		assertEquals(PluginResult.Status.ERROR, cancelled.getStatus());
		assertEquals("No Result", cancelled.getMessage());
	}

	/** Album list row of the album with that title. */
	private static int rowOf(ListView list, String title) {
		// Builds each row through the adapter and reads its title; throws an AssertionError when
		// no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.albumTitle)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no album " + title);
	}

	private static void assertUrlaubHasTwoPhotos(ImageGalleryAlbumActivity albums) {
		ListView list = albums.findViewById(android.R.id.list);
		// The adapter may be missing or still empty, so this polls until it holds both albums.
		Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View urlaubRow = list.getAdapter().getView(rowOf(list, "Urlaub"), null, list);
		// The subtitle reads "2 Fotos" for two photos, and the row must already carry a thumbnail
		// drawable.
		assertEquals("2 Fotos", ((TextView) urlaubRow.findViewById(R.id.albumSubTitle)).getText().toString());
		assertNotNull(((android.widget.ImageView) urlaubRow.findViewById(R.id.albumThumbnail)).getDrawable());
	}

	private static Intent openAlbum(ImageGalleryAlbumActivity albums, String title) {
		ListView list = albums.findViewById(android.R.id.list);
		Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		int row = rowOf(list, title);
		// The row is passed as both position and id; the click starts the grid screen for a
		// result, which is popped and returned.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(albums).getNextStartedActivityForResult().intent;
	}

	private static ImageGalleryFragmentActivity showGrid(Intent intent, int images) {
		ImageGalleryFragmentActivity gallery = Robolectric.buildActivity(ImageGalleryFragmentActivity.class, intent)
				.setup().get();
		GridView grid = gallery.findViewById(R.id.galleryGridView);
		Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == images);
		return gallery;
	}

	/** Taps the thumbnail in that grid cell and answers its check box. */
	private static boolean tap(ImageGalleryFragmentActivity gallery, int cell) {
		GridView grid = gallery.findViewById(R.id.galleryGridView);
		View view = grid.getAdapter().getView(cell, null, grid);
		view.findViewById(R.id.thumbImage).performClick();
		// The check box state after the tap tells whether that image is now selected.
		return ((CheckBox) view.findViewById(R.id.thumbCheckBox)).isChecked();
	}

	private static String label(Activity gallery) {
		// The label reads selected over allowed, the selected count including slots taken
		// elsewhere.
		return ((TextView) gallery.findViewById(R.id.selectionLimitTextView)).getText().toString();
	}

	@Test
	public void pickMultipleAnswersTheImagesPickedInTwoAlbumsRescaled() throws Exception {
		// maxResolution 1000 caps the main file; image 9 at 800x600 already fits, so its main file
		// keeps that size.
		host.execute("pick-multiple",
				"[{maxSelection: 3, showSelectionDialog: true, maxResolution: 1000, maxImages: 3, emptyImages: 3}]");
		Intent albumsIntent = host.started();
		ActivityController<ImageGalleryAlbumActivity> albumsController = Robolectric
				.buildActivity(ImageGalleryAlbumActivity.class, albumsIntent).setup();
		ImageGalleryAlbumActivity albums = albumsController.get();
		assertUrlaubHasTwoPhotos(albums);

		// First album: two of its images, then "select more" in the insufficient-photos dialog.
		Intent urlaub = openAlbum(albums, "Urlaub");
		assertEquals("100", urlaub.getStringExtra("BUCKET_ID"));
		ImageGalleryFragmentActivity gallery = showGrid(urlaub, 2);
		// Starts at "0 / 3": slots taken elsewhere are maxImages minus emptyImages, here 3 minus
		// 3.
		assertEquals("0 / 3", label(gallery));
		assertTrue(tap(gallery, 0));
		assertTrue(tap(gallery, 1));
		assertEquals("2 / 3", label(gallery));
		// Tapping a checked cell unchecks it, so the count drops from 2 to 1.
		assertFalse(tap(gallery, 1));
		assertEquals("1 / 3", label(gallery));
		assertTrue(tap(gallery, 1));
		assertEquals("2 / 3", label(gallery));
		// Two of three picked: accepting opens the insufficient-photos dialog, whose negative
		// button means select more.
		gallery.findViewById(R.id.acceptSelectionButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gallery.getString(R.string.msg_insufficient_photos), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idleUntil(gallery::isFinishing);
		// Selecting more ends the grid with RESULT_PROCEED_WITH_MORE_FILES, and the album list
		// stays open to gather more.
		assertEquals(ImageGalleryFragmentActivity.RESULT_PROCEED_WITH_MORE_FILES, shadowOf(gallery).getResultCode());
		shadowOf(albums).receiveResult(urlaub, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertFalse(albums.isFinishing());

		// A rotation: the list shows the redelivered cursor, and the picks so far stay.
		albums = albumsController.recreate().get();
		assertUrlaubHasTwoPhotos(albums);

		// Second album: its one image fills the selection, so accept ends the pick.
		Intent familie = openAlbum(albums, "Familie");
		ImageGalleryFragmentActivity gallery2 = showGrid(familie, 1);
		// The second grid opens at "2 / 3", counting the two picks from album 100.
		assertEquals("2 / 3", label(gallery2));
		assertTrue(tap(gallery2, 0));
		gallery2.findViewById(R.id.acceptSelectionButton).performClick();
		// The third pick fills the selection, so accept returns RESULT_OK without a dialog and the
		// album list finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(gallery2).getResultCode());
		shadowOf(albums).receiveResult(familie, Activity.RESULT_OK, shadowOf(gallery2).getResultIntent());
		assertTrue(albums.isFinishing());
		long[] picked = shadowOf(albums).getResultIntent().getLongArrayExtra("SELECTED_MEDIA_IMAGE_IDS");
		assertArrayEquals(new long[] { 7, 8, 9 }, picked);

		// The plugin answers with files written into the external cache directory.
		PluginResult result = host.answer(albumsIntent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());

		assertEquals(PluginResult.Status.OK, result.getStatus());
		JSONArray images = new JSONArray(result.getMessage());
		assertEquals(3, images.length());
		JSONObject last = images.getJSONObject(2);
		assertEquals("IMG_9.jpg", last.getString("mediaTitle"));
		// Image 9 keeps 800x600 under the cap of 1000; the medium copy has 512 as its longer side
		// (512x384) and the small one 64 (64x48).
		assertEquals(800, last.getInt("maxWidth"));
		assertSize(last.getString("mediaFile"), 800, 600);
		assertSize(last.getString("mediaFileMedium"), 512, 384);
		assertSize(last.getString("mediaFileSmall"), 64, 48);
		assertTrue(last.getString("mediaFile").startsWith(host.activity.getExternalCacheDir().getPath()));
		// A progress dialog with the prepare-photos message was shown while the files were written
		// and is closed by the time of the answer.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(host.activity.getString(R.string.msg_prepare_photos),
				shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());
	}

	private static void assertSize(String file, int width, int height) {
		// Decodes only the bounds and compares width and height as one array, so a failure shows
		// both.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bounds);
		assertArrayEquals(new int[] { width, height }, new int[] { bounds.outWidth, bounds.outHeight });
	}

	@Test
	public void smallActionsAnswerAtOnce() throws Exception {
		File cache = host.activity.getExternalCacheDir();
		// Two tmp_ jpg files and one other: cleanup deletes only the tmp_ files and answers their
		// count, "2".
		for (String name : new String[] { "tmp_1.jpg", "tmp_2.jpg", "keep.png" }) {
			assertTrue(new File(cache, name).createNewFile());
		}
		PluginResult cleanup = host.execute("cleanup", "[]");
		assertEquals(PluginResult.Status.OK, cleanup.getStatus());
		assertEquals("2", cleanup.getMessage());
		assertArrayEquals(new String[] { "keep.png" }, cache.list());

		assertEquals(PluginResult.Status.OK, host.execute("collectgarbage", "[]").getStatus());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 MiB plus 5 bytes answers "300": 314572805 divided by 1048576 gives 300, the
		// remainder dropped.
		memory.availMem = 300L * 1024 * 1024 + 5;
		shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals("300", host.execute("getmemory", "[]").getMessage());

		InputMethodManager keyboard = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first, so closekeyboard has something to hide.
		keyboard.showSoftInput(new EditText(host.activity), 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(PluginResult.Status.OK, host.execute("closekeyboard", "[]").getStatus());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		PluginResult unknown = host.execute("fly", "[]");
		// An unknown action answers INVALID_ACTION with the action's name in the message.
		assertEquals(PluginResult.Status.INVALID_ACTION, unknown.getStatus());
		assertEquals("Action fly is unknown", unknown.getMessage());
	}

	/** The grid screen for album 100 with the extras the album list hands on. */
	private static ImageGalleryFragmentActivity album100(int maxSelection, int maxImages, int emptyImages) {
		// Passes the extras directly, with 0 as RESULT_IMAGES_SIZE.
		Intent intent = new Intent().putExtra("BUCKET_ID", "100").putExtra("MAX_SELECTION", maxSelection)
				.putExtra("MAX_IMAGES", maxImages).putExtra("EMPTY_IMAGES", emptyImages)
				.putExtra("RESULT_IMAGES_SIZE", 0);
		return showGrid(intent, 2);
	}

	@Test
	public void singlePickModeAcceptsTheFirstTap() {
		// maxSelection 1 makes the first tap end the grid at once with RESULT_OK and one id.
		ImageGalleryFragmentActivity gallery = album100(1, 0, 0);
		assertEquals("0 / 1", label(gallery));

		assertTrue(tap(gallery, 1));

		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(1, shadowOf(gallery).getResultIntent().getLongArrayExtra("SELECTED_MEDIA_IMAGE_IDS").length);
	}

	@Test
	public void selectionCountsSlotsTakenElsewhereAndAlertsAtTheLimit() {
		// 2 allowed, 1 of them empty: one slot is taken already.
		ImageGalleryFragmentActivity gallery = album100(2, 2, 1);
		// Slots taken are maxImages minus emptyImages, 2 minus 1, so the label starts at "1 / 2".
		assertEquals("1 / 2", label(gallery));
		assertTrue(tap(gallery, 0));
		assertEquals("2 / 2", label(gallery));

		// At the limit the tap is refused, the cell stays unchecked and the photo-limit alert
		// shows.
		assertFalse(tap(gallery, 1));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gallery.getString(R.string.msg_photo_limit_reached), shadowOf(alert).getMessage().toString());

		assertFalse("a second tap unchecks", tap(gallery, 0));
		assertTrue("which frees its slot", tap(gallery, 1));
		assertEquals("2 / 2", label(gallery));
	}

	@Test
	public void proceedingWithTooFewPhotosEndsThePick() throws Exception {
		ImageGalleryFragmentActivity some = album100(3, 3, 3);
		tap(some, 0);
		some.findViewById(R.id.acceptSelectionButton).performClick();
		// With one of three picked, the positive button proceeds anyway and the grid ends with
		// RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(some::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(some).getResultCode());

		// With nothing picked anywhere, the no-files answer goes up to the plugin as an error.
		host.execute("pick-multiple", "[{maxSelection: 3, maxImages: 3, emptyImages: 3}]");
		Intent albumsIntent = host.started();
		ImageGalleryAlbumActivity albums = Robolectric.buildActivity(ImageGalleryAlbumActivity.class, albumsIntent)
				.setup().get();
		Intent urlaub = openAlbum(albums, "Urlaub");
		ImageGalleryFragmentActivity none = showGrid(urlaub, 2);
		none.findViewById(R.id.acceptSelectionButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(none::isFinishing);
		// Proceeding with nothing picked ends with RESULT_PROCEED_WITH_NO_FILES; the album list
		// then finishes and the plugin answers ERROR "No Result", as for a cancel.
		assertEquals(ImageGalleryFragmentActivity.RESULT_PROCEED_WITH_NO_FILES, shadowOf(none).getResultCode());
		shadowOf(albums).receiveResult(urlaub, shadowOf(none).getResultCode(), shadowOf(none).getResultIntent());
		assertTrue(albums.isFinishing());

		PluginResult result = host.answer(albumsIntent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

		assertEquals(PluginResult.Status.ERROR, result.getStatus());
		assertEquals("No Result", result.getMessage());
	}
}
