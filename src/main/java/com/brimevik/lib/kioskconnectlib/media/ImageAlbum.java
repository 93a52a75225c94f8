/*
 * Groups images under one bucket id and display name, and turns them into JSON. toJSON gives a
 * summary with the image count and the first image's id, and getImagesJSON lists each image.
 */
package com.brimevik.lib.kioskconnectlib.media;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageAlbum {

	private final String bucketId;
	private final String bucketName;
	
	private ArrayList<Image> images = new ArrayList<Image>();

	public ImageAlbum (String bucketId, String bucketName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
	}
	
	public void addImage(final Image image) {
		this.images.add(image);
	}

	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("id", this.bucketId);
			ret.put("name", this.bucketName);
			ret.put("imageCount", this.images.size());
			// An empty album reports "-1" as its sample id; otherwise the first image added is
			// used.
			ret.put("sampleImageId", this.images.isEmpty() ? "-1" : String.valueOf(this.images.get(0).getId()));
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public JSONArray getImagesJSON() {
		final JSONArray ret = new JSONArray();
		for (Image i : this.images) {
			ret.put(i.toJSON());
		}
		return ret;
	}

}
