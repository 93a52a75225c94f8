package com.brimevik.lib.kioskconnectlib.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of the media library: its MediaStore id, display name and file path.
 */
public class Image {

	private final long id;
	private final String filename;
	private final String filePath;

	public Image(long id, String filename, String filePath) {
		this.id = id;
		this.filename = filename;
		this.filePath = filePath;
	}

	public long getId() {
		return this.id;
	}

	/**
	 * The path of the image file (MediaStore's DATA column).
	 */
	public String getFilePath() {
		return this.filePath;
	}

	/**
	 * filePath is not sent. A JSONException is only printed, and the object is returned with
	 * whatever fields were put before it.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		try {
			// Ids are sent as strings, as in ImageAlbum.
			ret.put("id", String.valueOf(this.id));
			ret.put("filename", this.filename);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
