// Stand-in for the Cordova host (not served as a plain jar): the part of the host a plugin calls.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	Activity getActivity();

	/**
	 * Starts the intent; its result is handed to the plugin's onActivityResult.
	 */
	void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode);

	ExecutorService getThreadPool();
}
