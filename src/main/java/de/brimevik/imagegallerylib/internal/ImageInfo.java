/*
 * Builds ImageInfo records for MediaStore images, either one record from a single content uri or a
 * list from an array of ids, reading id, file path, display name, orientation and date taken
 * through the content resolver. Orientation falls back to "0", and a missing or unparsable date
 * falls back to 0. The medium and small files and the maximum size are set only through setters,
 * and toJSONObject writes a record out as JSON.
 */
package de.brimevik.imagegallerylib.internal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo {

	private long	id;
	private File	mediaFile;
	private Uri		mediaUri;
	private File	mediaFileMedium;
	private File	mediaFileSmall;
	private int		maxWidth;
	private int		maxHeight;

	/**
	 * Parsed from DATE_TAKEN, which MediaStore keeps as milliseconds since the epoch; 0 when the
	 * value is absent or unparsable.
	 */
	private long	timestampTaken;
	/**
	 * Kept as text, for example "90", and "0" when the column is empty.
	 */
	private String	exifOrientation;
	private String	mediaTitle;

	/**
	 * Only the first result row is read. With no rows, the returned info has just mediaUri set, id
	 * 0, and all other fields at their defaults. The cursor is closed in finally even when reading
	 * throws.
	 */
	public static ImageInfo createFromMediaUri(Uri uri, ContentResolver contentResolver) {
		ImageInfo info = new ImageInfo();
		info.mediaUri = uri;

		// Get required info from db
		String[] columns = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.DATE_TAKEN };

		Cursor resultCursor = null;
		try {
			resultCursor = contentResolver.query(uri, columns, null, null, null);
			if (resultCursor.moveToFirst()) {
				// Get all required info from cursor
				final long photoId = resultCursor.getLong(resultCursor.getColumnIndex(MediaStore.Images.Media._ID));
				final String filePath = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				final String displayName = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				final String orientation = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
				final String dateTaken = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

				// Set vars in mediafile object
				info.id = photoId;
				info.mediaFile = new File(filePath);
				info.mediaTitle = displayName;
				// TextUtils.isEmpty is true for both null and "".
				info.exifOrientation = TextUtils.isEmpty(orientation) ? "0" : orientation;

				// Create timestamp from date
				try {
					// Long.parseLong throws NumberFormatException for null or non-numeric text;
					// the catch turns that into 0.
					info.timestampTaken = Long.parseLong(dateTaken);
				}
				catch (Exception e) {
					info.timestampTaken = 0;
				}
			}
		}
		finally {
			if (resultCursor != null) {
				resultCursor.close();
			}
		}
		return info;
	}

	/**
	 * Returns infos in the order of the ids array and skips ids that have no row. Null or empty
	 * ids throw IllegalArgumentException before any query runs.
	 */
	public static ArrayList<ImageInfo> createFromMediaUri(Uri uri, final long[] ids, ContentResolver contentResolver) {
		if (ids == null || ids.length == 0) {
			throw new IllegalArgumentException("No ids given for creating the imageinfio list");
		}

		ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>();

		// Get required info from db
		String[] columns = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.DATE_TAKEN };

		// Create select string
		StringBuilder whereClause = new StringBuilder();
		// The ids are written into the clause as numbers, so {5, 9, 2} gives "_id IN (5,9,2)". The
		// closing parenthesis is added after the last id, which is why an empty array is rejected
		// above.
		whereClause.append(MediaStore.Images.ImageColumns._ID).append(" IN (");
		for (int i = 0; i < ids.length; ++i) {
			whereClause.append(ids[i]).append(i == ids.length - 1 ? ")" : ",");
		}

		Cursor resultCursor = null;
		try {
			ArrayList<ImageInfo> tempInfos = new ArrayList<ImageInfo>();

			// Query db
			resultCursor = contentResolver.query(uri, columns, whereClause.toString(), null, null);
			// Rows arrive in the provider's own order; the loops below put them in input order.
			while (resultCursor.moveToNext()) {
				// Get all required info from cursor
				final long photoId = resultCursor.getLong(resultCursor.getColumnIndex(MediaStore.Images.Media._ID));
				final String filePath = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				final String displayName = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				final String orientation = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
				final String dateTaken = resultCursor.getString(resultCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

				ImageInfo info = new ImageInfo();
				// Set vars in mediafile object
				info.id = photoId;
				info.mediaFile = new File(filePath);
				info.mediaTitle = displayName;
				info.exifOrientation = TextUtils.isEmpty(orientation) ? "0" : orientation;

				// Create timestamp from date
				try {
					info.timestampTaken = Long.parseLong(dateTaken);
				}
				catch (Exception e) {
					info.timestampTaken = 0;
				}

				// Add info to list
				tempInfos.add(info);
			}

			// Fill imageinfos in correct order
			for (int i = 0; i < ids.length; ++i) {
				// Iterate over all retrieved image infos
				for (int j = 0; j < tempInfos.size(); ++j) {
					ImageInfo info = tempInfos.get(j);

					if (info.id == ids[i]) {
						imageInfos.add(info);
						break;
					}
				}
			}

			// Sort infos
			Comparator<ImageInfo> compareByInputArrayOrder = new Comparator<ImageInfo>() {

				public int compare(ImageInfo lhs, ImageInfo rhs) {
					int lhsIdx = indexOf(ids, lhs.id);
					int rhsIdx = indexOf(ids, rhs.id);

					return Integer.valueOf(lhsIdx).compareTo(rhsIdx);
				}
			};

			Collections.sort(imageInfos, compareByInputArrayOrder);
		}
		finally {
			if (resultCursor != null) {
				resultCursor.close();
			}
		}
		return imageInfos;
	}

	// Position of the value in the (unsorted) array, -1 if absent
	private static int indexOf(long[] values, long value) {
		for (int i = 0; i < values.length; ++i) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// ----- Getter & setter -----
	public File getMediaFile() {
		return this.mediaFile;
	}

	public void setMediaFile(File mediaFile) {
		this.mediaFile = mediaFile;
	}

	public File getMediaFileMedium() {
		return this.mediaFileMedium;
	}

	public void setMediaFileMedium(File mediaFileMedium) {
		this.mediaFileMedium = mediaFileMedium;
	}

	public File getMediaFileSmall() {
		return this.mediaFileSmall;
	}

	public void setMediaFileSmall(File mediaFileSmall) {
		this.mediaFileSmall = mediaFileSmall;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getMaxWidth() {
		return this.maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public int getMaxHeight() {
		return this.maxHeight;
	}

	/**
	 * Writes the files, orientation, size limits, title and timestamp; id and mediaUri are not
	 * included. Android's JSONObject.put removes the key when the value is null, so unset files
	 * and a null title are left out.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("mediaFile", this.mediaFile);
		json.put("mediaFileMedium", this.mediaFileMedium);
		json.put("mediaFileSmall", this.mediaFileSmall);
		json.put("exifOrientation", this.exifOrientation);
		json.put("maxWidth", this.maxWidth);
		json.put("maxHeight", this.maxHeight);
		json.put("mediaTitle", this.mediaTitle);
		json.put("timestampTaken", this.timestampTaken);

		return json;
	}
}
