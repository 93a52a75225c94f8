// Replacement for Restlet (not served): a content type.
package org.restlet.data;

public final class MediaType {

	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType IMAGE_JPEG = new MediaType("image/jpeg");

	private final String name;

	private MediaType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
