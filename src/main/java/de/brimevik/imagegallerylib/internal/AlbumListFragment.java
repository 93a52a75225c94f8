/*
 * Lists photo albums built from the device's external image store: a cursor loader fetches every
 * image's id, bucket id and bucket display name, and the adapter folds these rows into one
 * AlbumElement per bucket with an image count and a thumbnail id. Each new cursor passed through
 * swapCursor rebuilds the album list, and getCount and getView read that list instead of the
 * cursor rows. A tapped row is handed to the host activity through AlbumSelectionCallbacks, which
 * onAttach picks up only when the activity implements it.
 */
package de.brimevik.imagegallerylib.internal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.brimevik.imagegallerylib.R;
import de.brimevik.imagegallerylib.internal.data.AlbumElement;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumListFragment
	extends
		ListFragment
	implements
		LoaderManager.LoaderCallbacks<Cursor> {

	final private static String LOG_TAG = "ImageGalleryPlugin";

	private AlbumListCursorAdapter		albumListAdapter;
	private AlbumSelectionCallbacks		albumSelectionListener;

	public interface AlbumSelectionCallbacks {

		public void onAlbumSelected(AlbumElement selectedAlbum);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is set only for activities that implement the interface; other hosts leave
		// the field null.
		if (activity instanceof AlbumSelectionCallbacks) {

			this.albumSelectionListener = (AlbumSelectionCallbacks) activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setEmptyText("Keine Fotoalben vorhanden");

		// Init cursoradapter
		this.albumListAdapter = new AlbumListCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
			new String[] { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME }, new int[] { android.R.id.text1 });

		// Assign adapter to listview
		setListAdapter(this.albumListAdapter);

		// Init loader
		LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
		// Loader id 0 lives in the activity's support loader manager, which the gallery fragment
		// also uses with id 1, so the two ids must stay distinct.
		loaderMgr.initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the grouped album list, the same list getCount reports, so it matches
		// the rows on screen rather than cursor rows.
		AlbumElement selectedAlbum = this.albumListAdapter.albums.get(position);

		if (selectedAlbum != null) {

			Log.d(LOG_TAG, "Album "+selectedAlbum.getName()+ " was selected");
			this.albumSelectionListener.onAlbumSelected(selectedAlbum);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection is given, so every image row comes back sorted by bucket name; grouping
		// into albums happens later in the adapter.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.BUCKET_ID }, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.albumListAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.albumListAdapter.swapCursor(null);
	}

	// --------- Intern classen ---------
	private class AlbumListCursorAdapter
		extends
			SimpleCursorAdapter {

		/**
		 * Empty until the first load, then rebuilt for each non-null cursor.
		 */
		private ArrayList<AlbumElement>	albums	= new ArrayList<AlbumElement>();

		public AlbumListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			// Grouping runs before super.swapCursor, so the album list is ready when the
			// superclass notifies the list of the change; a null cursor clears it and the count
			// drops to 0.
			if (c != null) {
				// Group the cursor rows into albums
				this.albums = this.groupCursorDataByAlbums(c);
			}
			else {
				this.albums.clear();
			}
			return super.swapCursor(c);
		}

		@Override
		public int getCount() {
			// Counts albums, not cursor rows: 40 images in 3 buckets give 3 rows.
			return this.albums.size();
		}

		@Override
		public View getView(int pos, View convertedView, ViewGroup parent) {
			// Get element from list
			AlbumElement album = this.albums.get(pos);
			// Create view for item
			View albumListView = View.inflate(this.mContext, R.layout.album_item, null);

			((TextView) albumListView.findViewById(R.id.albumTitle)).setText(album.getName());
			((TextView) albumListView.findViewById(R.id.albumSubTitle)).setText(album.getImageCount() + " Fotos");

			// Set thumbnail
			ImageView albumThumb = (ImageView) albumListView.findViewById(R.id.albumThumbnail);
			// Asks the content resolver for a micro-kind thumbnail of the album's thumbnail image;
			// a null result falls back to the launcher icon.
			Bitmap thumbBmp = MediaStore.Images.Thumbnails.getThumbnail(AlbumListFragment.this.getActivity()
				.getContentResolver(), album.getThumbnailImageId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);

			if (thumbBmp == null) {
				albumThumb.setImageResource(R.drawable.ic_launcher);
			}
			else {
				albumThumb.setImageBitmap(thumbBmp);
			}

			return albumListView;
		}

		private ArrayList<AlbumElement> groupCursorDataByAlbums(Cursor c) {
			HashMap<String, AlbumElement> groupedAlbums = new HashMap<String, AlbumElement>();

			// Get colum indexes
			int bucketIdIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int bucketNameIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int photoIdIndex = c.getColumnIndex(MediaStore.Images.Media._ID);

			// Iterate the cursor
			int originalPos = c.getPosition();
			// A redelivered cursor may have been moved by the list, so counting starts before the
			// first row.
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				// Add bucket id to list if needed

				String bucketId = c.getString(bucketIdIndex);
				String bucketName = c.getString(bucketNameIndex);

				// Only the first row seen for a bucket fixes its name and thumbnail image id;
				// later rows just raise the count. Rows (b1, id 7), (b1, id 8), (b2, id 3) give b1
				// with count 2 and thumbnail 7, and b2 with count 1 and thumbnail 3.
				if (groupedAlbums.containsKey(bucketId)) {
					groupedAlbums.get(bucketId).addToImageCount(1);
				}
				else {
					AlbumElement newAlbum = new AlbumElement(bucketId, bucketName);
					newAlbum.addToImageCount(1);
					newAlbum.setThumbnailImageId(c.getLong(photoIdIndex));
					groupedAlbums.put(bucketId, newAlbum);
				}
			}
			c.moveToPosition(originalPos);

			// The list order comes from HashMap iteration, so the bucket-name order of the query
			// is not carried over.
			return new ArrayList<AlbumElement>(groupedAlbums.values());
		}
	}
}
