/*
 * Hosts the image grid for one album and acts as its controller, handing it the album bucket ID
 * and the limits read from the launching intent. When a selection is accepted, the count already
 * collected elsewhere is added to the new picks. Too few shows a dialog that lets the user proceed
 * anyway or go back for more; otherwise the result is returned at once. The activity finishes with
 * RESULT_OK, with one of two custom codes telling the album activity to continue or to end without
 * files, or with RESULT_CANCELED on cancel.
 */
package de.brimevik.imagegallerylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import de.brimevik.imagegallerylib.internal.ImageGalleryFragment;

import java.util.ArrayList;

public class ImageGalleryFragmentActivity extends FragmentActivity implements
		ImageGalleryFragment.PhotoSelectionController {
	private String albumBucketId;
	private static final String LOG_TAG = "ImageGalleryPlugin";
	private int maxSelectablePhotos;
	private int maxImages;
	private int emptyImages;
	/**
	 * Custom result codes read by ImageGalleryAlbumActivity. They must differ from RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_PROCEED_WITH_NO_FILES = 8;
	public static final int RESULT_PROCEED_WITH_MORE_FILES = 9;
	private int resultImagesSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		albumBucketId = intent.getStringExtra(
				ImageGalleryAlbumActivity.ALBUM_ID_EXTRA_INTENT_PARAMETER);
		maxSelectablePhotos = intent.getIntExtra(
				ImageGalleryAlbumActivity.SELECTION_LIMIT_INTENT_PARAMETER, 1);
		resultImagesSize = intent.getIntExtra(
				ImageGalleryAlbumActivity.RESULT_IMAGES_SIZE_INTENT_PARAMETER, 0);
		maxImages = intent.getIntExtra(
				ImageGalleryAlbumActivity.MAX_IMAGES_INTENT_PARAMETER, 0);
		// A missing minimum here is 0. That turns off the shortfall check except when the total is
		// zero.
		emptyImages = intent.getIntExtra(
				ImageGalleryAlbumActivity.EMPTY_IMAGES_INTENT_PARAMETER, 0);
		Log.d(LOG_TAG,
				"ImageGalleryFragmentActivity started for album bucked id: "
						+ albumBucketId);
		setContentView(R.layout.imagegallery_activity_layout);
	}

	/**
	 * The getters below answer the PhotoSelectionController interface with the values read in
	 * onCreate.
	 */
	@Override
	public String getAlbumBucketId() {
		return albumBucketId;
	}

	@Override
	public int getSelectionLimit() {
		return maxSelectablePhotos;
	}

	@Override
	public int getResultImagesSize() {
		return resultImagesSize;
	}

	@Override
	public int getMaxImages() {
		return maxImages;
	}

	@Override
	public int getEmptyImages() {
		return emptyImages;
	}

	@Override
	public void onAcceptSelection(final ArrayList<Long> imageIDs) {
		// Counts picks across albums. For example, 2 from earlier albums and 1 here with
		// emptyImages 4 gives 3, which is below 4 and shows the dialog if
		// ImageGalleryPlugin.showSelectionDialog is set.
		int selectedPhotos = getResultImagesSize() + imageIDs.size();

		// The selected Photos do not match with the minimum number.
		// Show a Dialog
		if ((selectedPhotos < getEmptyImages() && ImageGalleryPlugin.showSelectionDialog)
				// There are no photos. Show the dialog for inserting photos
				|| (selectedPhotos == 0)) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must press one of the two buttons and the activity
			// always ends with a result.
			dialogBuilder
					.setMessage(R.string.msg_insufficient_photos)
					.setCancelable(false)
					.setPositiveButton(
							R.string.btn_insufficient_photos_proceed,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Nothing selected => close the fragment
									if (imageIDs.size() == 0) {
										setResult(RESULT_PROCEED_WITH_NO_FILES);
										finish();
									} else {
										// Some picks were made here, so they are returned as a
										// finished selection even though the minimum is not met.
										prepareResultAndFinish(imageIDs, true);
									}

									dialog.cancel();
								}
							})
					.setNegativeButton(
							R.string.btn_insufficient_photos_select_more,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Keep the current selection and
									// instruct album activity to show album
									// list again
									prepareResultAndFinish(imageIDs, false);
								}
							});

			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		} else {
			// Reached when the total is nonzero and either meets the minimum or the plugin flag is
			// off.
			prepareResultAndFinish(imageIDs, true);
		}

	}

	@Override
	public void onCancelSelection() {
		// The album activity ignores this code, so the user lands back on the album list.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Sends only this album's IDs, which the album activity merges with earlier ones. The flag
	 * picks RESULT_OK, which ends the whole flow, or RESULT_PROCEED_WITH_MORE_FILES, which returns
	 * to the album list.
	 */
	private void prepareResultAndFinish(ArrayList<Long> imageIDs,
			boolean finish) {
		Intent resultIntent = new Intent();
		resultIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		long[] extraData = new long[imageIDs.size()];
		for (int i = 0; i < imageIDs.size(); i++) {
			extraData[i] = imageIDs.get(i);
		}
		resultIntent.putExtra(ImageGalleryAlbumActivity.SELECTED_MEDIA_IDS_PARAMETER,
				extraData);

		if (!finish) {
			setResult(ImageGalleryFragmentActivity.RESULT_PROCEED_WITH_MORE_FILES,
					resultIntent);
		} else {
			setResult(RESULT_OK, resultIntent);
		}
		finish();
	}

}
