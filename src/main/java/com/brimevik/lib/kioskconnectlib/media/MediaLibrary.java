/*
 * Builds an in-memory index of device images from a media-store cursor. getCompatibleLoader
 * defines the query, and swapData groups the rows into albums keyed by bucket id while filling an
 * id-to-image map. getAlbum, getImage and getAlbumsJSON read those maps. Albums are replaced on
 * each swap, but the image map is only added to, so images from earlier cursors stay reachable by
 * id.
 */
package com.brimevik.lib.kioskconnectlib.media;

import android.app.Activity;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.brimevik.lib.kioskconnectlib.util.Config;

import java.util.HashMap;

import org.json.JSONArray;

public class MediaLibrary {

	private HashMap<String, ImageAlbum> albums = new HashMap<String, ImageAlbum>();
	
	private HashMap<Long, Image> images = new HashMap<Long, Image>();
	
	public MediaLibrary() {
	}
	
	public static CursorLoader getCompatibleLoader(Activity activity) {
		// Rows are sorted by bucket display name, and the projection must include every column
		// that groupCursorDataByAlbums reads by name.
		return new CursorLoader(activity,
			       MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			       new String[] {
				BaseColumns._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME
			}, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
	}

	public ImageAlbum getAlbum(String bucketId) {
		// A null or empty id returns null without a lookup.
		return bucketId == null || bucketId.isEmpty() ? null : this.albums.get(bucketId);
	}

	public Image getImage(long id) {
		return this.images.get(id);
	}
	
	public void swapData(Cursor data) {
		// A null cursor leaves the library with no albums.
		this.albums.clear();

		if (data != null) {
			this.albums = new HashMap<String, ImageAlbum>(groupCursorDataByAlbums(data));
		}
	}
	
	 private HashMap<String, ImageAlbum> groupCursorDataByAlbums(Cursor cur) {
   		final HashMap<String, ImageAlbum> ret = new HashMap<String, ImageAlbum>();
         final int PHOTO_BUCKET_ID_INDEX = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
         final int PHOTO_BUCKET_NAME_INDEX = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
         final int PHOTO_ID_INDEX = cur.getColumnIndex(BaseColumns._ID);
         final int PHOTO_FILENAME_INDEX = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
         final int PHOTO_PATH_INDEX = cur.getColumnIndex(MediaStore.Images.Media.DATA);
         
         // The caller's position is saved and restored after the scan. moveToNext starts from the
         // row after the current one, so a fresh cursor at -1 reads every row.
         final int startPos = cur.getPosition();
         while (cur.moveToNext()) {
         	final String bucketId = cur.getString(PHOTO_BUCKET_ID_INDEX);
         	final String bucketName = cur.getString(PHOTO_BUCKET_NAME_INDEX);

         	final long id = cur.getLong(PHOTO_ID_INDEX);
         	final String filename = cur.getString(PHOTO_FILENAME_INDEX);
         	final String filePath = cur.getString(PHOTO_PATH_INDEX);
         	Log.d(Config.TAG, "Scanned image with path " + filePath);

         	final Image img = new Image(id, filename, filePath);
         	this.images.put(id, img);

         	// The first row of a bucket creates the album with that row's name, and later rows
         	// only append to it in cursor order.
         	if (ret.containsKey(bucketId)) {
         		ret.get(bucketId).addImage(img);
         	} else {
         		final ImageAlbum album = new ImageAlbum(bucketId, bucketName);
         		album.addImage(img);
         		ret.put(bucketId, album);
         	}
         }
         cur.moveToPosition(startPos);
         return ret;
	}

	public JSONArray getAlbumsJSON() {
		final JSONArray ret = new JSONArray();
		for (ImageAlbum a : this.albums.values()) {
			ret.put(a.toJSON());
		}
		return ret;
	}
	
}
