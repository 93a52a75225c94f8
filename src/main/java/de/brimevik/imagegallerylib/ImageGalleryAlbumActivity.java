/*
 * Lets the user pick images from several albums in turn and returns all their media IDs as one
 * combined result. Choosing an album launches ImageGalleryFragmentActivity with the limits read
 * from this activity's own intent and the count of IDs gathered so far. The gallery's result
 * either finishes with everything collected, adds IDs and waits for another album, or ends with
 * nothing. The running ID list lives in resultImages and is saved with the instance state. Results
 * go back as an intent on the external images content URI with a long array of IDs.
 */
package de.brimevik.imagegallerylib;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import de.brimevik.imagegallerylib.internal.AlbumListFragment;
import de.brimevik.imagegallerylib.internal.data.AlbumElement;

import java.util.ArrayList;

public class ImageGalleryAlbumActivity extends FragmentActivity implements AlbumListFragment.AlbumSelectionCallbacks {
	public static final String ALBUM_ID_EXTRA_INTENT_PARAMETER = "BUCKET_ID";
	public static final String EMPTY_IMAGES_INTENT_PARAMETER = "EMPTY_IMAGES";
	public static final String MAX_IMAGES_INTENT_PARAMETER = "MAX_IMAGES";
	public static final String RESULT_IMAGES_SIZE_INTENT_PARAMETER = "RESULT_IMAGES_SIZE";
    public static final String SELECTION_LIMIT_INTENT_PARAMETER = "MAX_SELECTION";
	private static final int BROWSE_ALBUM_IMAGES_INTENT_REQUEST = 1;
	/**
	 * These three limits are only forwarded unchanged to each gallery launch.
	 */
	private int maxSelectablePhotos;
	private int maxImages;
	private int emptyImages;
	public static final String SELECTED_MEDIA_IDS_PARAMETER = "SELECTED_MEDIA_IMAGE_IDS";
	private ArrayList<Long> resultImages = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.album_activity_layout);
		Intent intent = getIntent();
		// Each limit defaults to 1 when the caller does not supply it, while the gallery activity
		// reads the same keys with defaults of 0.
		maxSelectablePhotos = intent.getIntExtra(SELECTION_LIMIT_INTENT_PARAMETER, 1);
		maxImages = intent.getIntExtra(MAX_IMAGES_INTENT_PARAMETER, 1);
		emptyImages = intent.getIntExtra(EMPTY_IMAGES_INTENT_PARAMETER, 1);
		// IDs collected from earlier albums survive a rotation or a recreated process.
		if (savedInstanceState != null) {
			addSelectedImages(savedInstanceState.getLongArray(SELECTED_MEDIA_IDS_PARAMETER));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reuses the result intent's array, so saved state holds the same IDs in the same order as
		// a final result would.
		outState.putLongArray(SELECTED_MEDIA_IDS_PARAMETER,
				getSelectedIntent().getLongArrayExtra(SELECTED_MEDIA_IDS_PARAMETER));
	}

	/**
	 * User selected one of the existing albums.
	 */
	@Override
	public void onAlbumSelected(AlbumElement album) {
		Intent imageGalleryIntent = new Intent(getApplicationContext(),
				ImageGalleryFragmentActivity.class);
		imageGalleryIntent.putExtra(ALBUM_ID_EXTRA_INTENT_PARAMETER, album.getBucketId());
		imageGalleryIntent.putExtra(SELECTION_LIMIT_INTENT_PARAMETER, maxSelectablePhotos);
		imageGalleryIntent.putExtra(MAX_IMAGES_INTENT_PARAMETER, maxImages);
		imageGalleryIntent.putExtra(EMPTY_IMAGES_INTENT_PARAMETER, emptyImages);
		// Passes the count already collected so the gallery can add it to its new picks when
		// checking the minimum.
		imageGalleryIntent.putExtra(RESULT_IMAGES_SIZE_INTENT_PARAMETER, resultImages.size());
		startActivityForResult(imageGalleryIntent,
				BROWSE_ALBUM_IMAGES_INTENT_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BROWSE_ALBUM_IMAGES_INTENT_REQUEST:

			// The user has accepted the selected image.
			if (resultCode == RESULT_OK) {
				// The accepted IDs are appended to those from earlier albums. For example, 2
				// earlier plus 3 now returns 5 IDs.
				addSelectedImages(data.getLongArrayExtra(SELECTED_MEDIA_IDS_PARAMETER));
				setResult(RESULT_OK, getSelectedIntent());
				finish();
			} 
			// The user wants to select more photos in another album;
			// keep the photos selected so far.
			else if (resultCode == ImageGalleryFragmentActivity.RESULT_PROCEED_WITH_MORE_FILES) {
				// The activity stays open on the album list so another album can be chosen.
				addSelectedImages(data.getLongArrayExtra(SELECTED_MEDIA_IDS_PARAMETER));
			} 
			// The user selected no photo and wants to end the file picker activity.
			else if (resultCode == ImageGalleryFragmentActivity.RESULT_PROCEED_WITH_NO_FILES) {
				
				// The user has selected some photos in another album before and has now decided, 
				// that this was enough.
				if (resultImages.size() > 0){
					setResult(RESULT_OK, getSelectedIntent());
				} else{
					// Nothing was collected at all, so the gallery's own result code and intent
					// are passed straight back.
					setResult(ImageGalleryFragmentActivity.RESULT_PROCEED_WITH_NO_FILES, data);
				}
				finish();
			}
			// Any other code, such as RESULT_CANCELED from the gallery's cancel, leaves this
			// activity open with its IDs unchanged.
			break;
		default:
			break;
		}
	}

	/**
	 * Appends in order without removing duplicates. It expects a non-null array, since it reads
	 * the array's length.
	 */
	private void addSelectedImages(long [] pickedImageIDs){
		for (int i = 0; i< pickedImageIDs.length; i++) {
			resultImages.add(pickedImageIDs[i]);
		}
	}
	
	/**
	 * Builds a fresh intent on each call by copying the list into a long array. The data URI marks
	 * the IDs as external media store images.
	 */
	private Intent getSelectedIntent(){
		Intent resultIntent = new Intent();
		resultIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		long[] extraData = new long[resultImages.size()];
		for (int i = 0; i< resultImages.size(); i++) {
			extraData[i] = resultImages.get(i);
		}
		resultIntent.putExtra(SELECTED_MEDIA_IDS_PARAMETER,extraData);
		return resultIntent;
	
	}
}
