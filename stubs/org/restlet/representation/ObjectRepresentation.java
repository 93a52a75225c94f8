// Replacement for Restlet (not served): an answer that carries an object; the subclass writes it.
package org.restlet.representation;

import org.restlet.data.MediaType;

public class ObjectRepresentation<T> extends Representation {

	private T object;

	public ObjectRepresentation(T object, MediaType mediaType) {
		super(mediaType);
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	@Override
	public void release() {
		object = null;
	}
}
