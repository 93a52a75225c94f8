/*
 * Lets the user pick photos from one album in a grid and hand their MediaStore ids back to the
 * hosting activity, which acts as PhotoSelectionController. onAttach stores the controller and
 * configures the shared Universal Image Loader instance; onCreateView wires the label and buttons;
 * onActivityCreated builds the adapter and starts loader 1 for the controller's bucket id. Each
 * grid cell shows a thumbnail with a non-clickable checkbox, and tapping the thumbnail goes
 * through onToggleImageSelection, which enforces the limit and updates selectedImages and the "n /
 * max" label. The accept and cancel buttons forward to the controller, and with a selection limit
 * of 1 the first added image is accepted at once.
 */
package de.brimevik.imagegallerylib.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.brimevik.imagegallerylib.R;
import de.brimevik.imagegallerylib.internal.imagehandling.ImageViewTagInfo;

import java.io.File;
import java.util.ArrayList;

public class ImageGalleryFragment
	extends
		Fragment
	implements
		LoaderManager.LoaderCallbacks<Cursor>,
		AbsListView.OnScrollListener {

	private final static String LOG_TAG = "ImageGalleryPlugin";

	private ImageCursorAdapter imageCursorAdapter;
	private PhotoSelectionController controller;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private GridView imageGridView;
	private TextView selectionLimitTextView;

	/**
	 * Ids chosen in this fragment. The adapter reads it to set checkboxes, the toggle logic
	 * changes it, and the accept callback receives this list object itself.
	 */
	private ArrayList<Long> selectedImages = new ArrayList<Long>();

	// Controller interface
	public interface PhotoSelectionController {

		public String getAlbumBucketId();

		public int getSelectionLimit();

		public int getMaxImages();

		public int getEmptyImages();

		public int getResultImagesSize();

		public void onCancelSelection();

		public void onAcceptSelection(ArrayList<Long> selectedImageIds);
	};

	// @formatter:off
	// ================================================================================
	//		Fragment methods
	// ================================================================================
	//@formatter:on

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement PhotoSelectionController; otherwise this cast throws
		// ClassCastException.
		this.controller = (PhotoSelectionController) activity;

		this.createImageLoader(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_gallery_layout, null);

		this.imageGridView = (GridView) view.findViewById(R.id.galleryGridView);
		this.selectionLimitTextView = (TextView) view.findViewById(R.id.selectionLimitTextView);

		// Emptied for each new view, so the label below starts from zero picks made in this
		// fragment.
		this.selectedImages.clear();

		int currentlySelectedImages = 0;
		int maxSelectionAllowed = 0;

		// Multi mode applies when the selection limit is not 1 and getMaxImages is non-zero, and
		// the count then includes slots used outside this fragment. With maxImages 10, emptyImages
		// 7, resultImagesSize 1 and no picks here, it is 10 - 7 + 1 + 0 = 4, shown as "4 / 10".
		// Any other case counts only picks made here.
		if (this.controller.getSelectionLimit() != 1 && this.controller.getMaxImages() != 0) {
			// Multi photos
			currentlySelectedImages = this.controller.getMaxImages() - this.controller.getEmptyImages()
				+ this.controller.getResultImagesSize() + this.selectedImages.size();
		}
		else {
			// Single pick only
			currentlySelectedImages = this.selectedImages.size();
		}

		// In multi mode the bound is getMaxImages; otherwise it is getSelectionLimit, which can be
		// above 1 when getMaxImages is 0.
		if (this.controller.getSelectionLimit() != 1 && this.controller.getMaxImages() != 0) {
			// Multi photos
			maxSelectionAllowed = this.controller.getMaxImages();
		}
		else {
			// Single pick only
			maxSelectionAllowed = this.controller.getSelectionLimit();
		}

		this.selectionLimitTextView.setText(String.format("%d / %d", currentlySelectedImages, maxSelectionAllowed));

		// Assign button events
		Button acceptSelectionButton = (Button) view.findViewById(R.id.acceptSelectionButton);
		acceptSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageGalleryFragment.this.onAcceptSelectionButtonClicked();
			}
		});

		Button cancelSelectionButton = (Button) view.findViewById(R.id.cancelSelectionButton);
		cancelSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageGalleryFragment.this.onCancelButtonClicked();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init cursoradapter
		this.imageCursorAdapter = new ImageCursorAdapter(getActivity(), R.layout.image_gallery_item, null,
			new String[] { MediaStore.Images.Media._ID }, new int[] { R.id.thumbImage });

		// Assign adapter to listview
		this.imageGridView.setAdapter(this.imageCursorAdapter);
		this.imageGridView.setScrollingCacheEnabled(true);

		// Set imageloader options
		this.displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.loading_dummy)
			.showImageForEmptyUri(R.drawable.loading_dummy).cacheInMemory().cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new FadeInBitmapDisplayer(200)).build();

		// Init loader with parameters
		final String albumBucketId = this.controller.getAlbumBucketId();
		LoaderManager loaderMgr = getActivity().getSupportLoaderManager();

		Bundle args = new Bundle();
		args.putString("BUCKET_ID", albumBucketId);

		// Loader id 1 sits next to the album list's id 0 in the activity's manager; if a loader
		// with id 1 already exists there, LoaderManager reuses it and these args are not applied.
		loaderMgr.initLoader(1, args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows whose bucket id equals the one passed in args are returned, bound as a
		// selection argument and ordered newest DATE_TAKEN first; DATA supplies the file path that
		// the adapter hands to the image loader.
		final String albumBucketId = args.getString("BUCKET_ID");
		String[] imageColumns = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.ORIENTATION };

		CursorLoader cursorLoader = new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			imageColumns, MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[] { albumBucketId },
			MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		this.imageCursorAdapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.imageCursorAdapter.swapCursor(null);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// @formatter:off
	// ================================================================================
	//		Private methods
	// ================================================================================
	//@formatter:on
	private void onCancelButtonClicked() {
		this.controller.onCancelSelection();
	}

	private void onAcceptSelectionButtonClicked() {
		// The controller receives the fragment's own list, which onCreateView clears again for the
		// next view.
		this.controller.onAcceptSelection(this.selectedImages);
	}

	/**
	 * Returns whether imageId is selected after the toggle; the thumbnail's click listener writes
	 * this value to the cell's checkbox.
	 */
	private boolean onToggleImageSelection(final long imageId) {
		int currentlySelectedImages = 0;
		int maxSelectionAllowed = 0;
		boolean imageSelected = false;

		// Same count and bound as in onCreateView, but now the picks made here are included.
		if (this.controller.getSelectionLimit() != 1 && this.controller.getMaxImages() != 0) {
			// Multi photos
			currentlySelectedImages = this.controller.getMaxImages() - this.controller.getEmptyImages()
				+ this.controller.getResultImagesSize() + this.selectedImages.size();
		}
		else {
			// Single pick only
			currentlySelectedImages = this.selectedImages.size();
		}

		if (this.controller.getSelectionLimit() != 1 && this.controller.getMaxImages() != 0) {
			// Multi photos
			maxSelectionAllowed = this.controller.getMaxImages();
		}
		else {
			// Single pick only
			maxSelectionAllowed = this.controller.getSelectionLimit();
		}

		// Removal is allowed even at the limit. remove(imageId) boxes the long to Long and calls
		// remove(Object), because a long cannot narrow to the int index overload.
		if (this.selectedImages.contains(imageId)) {
			// Remove image, was already selected
			this.selectedImages.remove(imageId);
			--currentlySelectedImages;
			imageSelected = false;
		}
		else {
			// Add image
			if (currentlySelectedImages < maxSelectionAllowed) {
				this.selectedImages.add(imageId);
				// The local count follows the list, so the label shows this toggle.
				++currentlySelectedImages;

				imageSelected = true;
				// With a limit of 1, the pick is accepted immediately after the first image is
				// added, without pressing the accept button.
				if (this.controller.getSelectionLimit() == 1) {
					// Accept image selection
					this.onAcceptSelectionButtonClicked();
				}
			}
			else {
				// At the limit the list stays unchanged and false is returned, so the checkbox
				// stays unchecked.
				showSelectionLimitReachedAlert();
			}
		}

		// Update selection label
		this.selectionLimitTextView.setText(String.format("%d / %d", currentlySelectedImages, maxSelectionAllowed));
		return imageSelected;
	}

	private void showSelectionLimitReachedAlert() {
		// The dialog cannot be cancelled by back or outside taps; only its OK button closes it.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(R.string.msg_photo_limit_reached).setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	// @formatter:off
	// ================================================================================
	//		Private classes
	// ================================================================================
	// @formatter:on
	private class ImageCursorAdapter
		extends
			SimpleCursorAdapter {

		public ImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			class ViewHolder {

				ImageView thumbImageView;
				CheckBox checkBox;
			}

			ViewHolder viewHolder;

			// Recycled grid cells carry their ViewHolder in the view tag, so findViewById runs
			// only when a cell is first inflated.
			if (convertView == null) {
				// Create view for item
				convertView = View.inflate(this.mContext, R.layout.image_gallery_item, null);
				viewHolder = new ViewHolder();

				viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.thumbImage);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.thumbCheckBox);

				convertView.setTag(viewHolder);
			}
			else {
				// Recycle existing item
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Get element from cursor at pos
			Cursor cur = this.getCursor();
			// The shared cursor is moved to pos on each call before any column is read.
			cur.moveToPosition(pos);

			final String imagePath = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			final int imageIdIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			final long imageId = cur.getLong(imageIdIndex);

			/*
			 * Toggle checkbox
			 */
			// Make sure that is is not clickable, the click is handled by the image
			viewHolder.checkBox.setChecked(selectedImages.contains(imageId));
			viewHolder.checkBox.setClickable(false);
			final CheckBox currentCheckBox = viewHolder.checkBox;

			/*
			 * Image onclick listener
			 */
			viewHolder.thumbImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentCheckBox.setChecked(onToggleImageSelection(imageId));
				}
			});

			// Update image thumbnail
			// Set tag info
			if (viewHolder.thumbImageView.getTag() != null) {
				((ImageViewTagInfo) viewHolder.thumbImageView.getTag()).lastRequestedImageId = (int) imageId;
			}
			else {
				ImageViewTagInfo tag = new ImageViewTagInfo();
				tag.lastRequestedImageId = (int) imageId;
				viewHolder.thumbImageView.setTag(tag);
			}

			// Rows with a null or empty path get no load request.
			if (imagePath != null) {
				if (!imagePath.equalsIgnoreCase("")) {
					imageLoader.displayImage("file://" + imagePath, viewHolder.thumbImageView, displayOptions);
				}
			}

			return convertView;
		}
	}

	private void createImageLoader(Activity activity) {
		// The disc cache lives in an "ImageLoader/Cache" folder that StorageUtils resolves for
		// this application.
		File cacheDir = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(), "ImageLoader/Cache");

		// Configure imageloader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
			.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1).memoryCacheExtraOptions(256, 256)
			.discCacheExtraOptions(256, 256, Bitmap.CompressFormat.JPEG, 75).memoryCacheSize(4 * 1024 * 1024)
			.discCache(new TotalSizeLimitedDiscCache(cacheDir, 4 * 1024 * 1024)).denyCacheImageMultipleSizesInMemory()
			.discCacheSize(4 * 1024 * 1024).build();

		// Initialize data loader
		ImageLoader.getInstance().init(config);
		this.imageLoader = ImageLoader.getInstance();
	}

}
