// Replacement for Restlet (not served): the content of an answer; subclasses write it.
package org.restlet.representation;

import org.restlet.data.MediaType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is concrete here, with an empty write. In Restlet both are abstract.
 */
public class Representation {

	private final MediaType mediaType;

	public Representation(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void write(OutputStream os) throws IOException {
	}

	public void release() {
	}
}
