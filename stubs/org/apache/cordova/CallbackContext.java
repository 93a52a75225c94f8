// Stand-in for the Cordova host (not served as a plain jar): the way back to the page that called
// a plugin. The host overrides sendPluginResult to deliver each result.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

	/**
	 * Only logs here. Cordova's version sends the result to the page.
	 */
	public void sendPluginResult(PluginResult pluginResult) {
		Log.d("CallbackContext", pluginResult.getStatus() + " " + pluginResult.getMessage());
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONArray message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
