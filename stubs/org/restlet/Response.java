// Replacement for Restlet (not served): the answer to one HTTP call.
package org.restlet;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Response {

	private Representation entity;
	private int status = 200;

	public void setEntity(Representation entity) {
		this.entity = entity;
	}

	public void setEntity(final String text, MediaType mediaType) {
		setEntity(new Representation(mediaType) {
			@Override
			public void write(OutputStream os) throws IOException {
				os.write(text.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	public Representation getEntity() {
		return entity;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * This takes a plain int here, where Restlet's Response uses Status objects.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
