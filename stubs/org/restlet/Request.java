// Replacement for Restlet (not served): one HTTP call; the attributes hold the URI template's
// variables, e.g. "id" for "/albums/{id}/images".
package org.restlet;

import java.util.HashMap;
import java.util.Map;

public class Request {

	private final String path;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public Request(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
