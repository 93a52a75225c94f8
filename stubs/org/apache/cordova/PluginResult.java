// Stand-in for the Cordova host (not served as a plain jar): a plugin's answer to one call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT,
		OK,
		ILLEGAL_ACCESS_EXCEPTION,
		INVALID_ACTION,
		JSON_EXCEPTION,
		ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		// The message stays null here. Cordova's version fills in the status's standard text.
		this(status, (String) null);
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString());
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, message.toString());
	}

	public PluginResult(Status status, long message) {
		this(status, String.valueOf(message));
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The message as the page receives it: JSON text for objects and arrays, digits for numbers.
	 */
	public String getMessage() {
		return message;
	}
}
