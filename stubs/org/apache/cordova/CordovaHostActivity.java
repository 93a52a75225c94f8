// Stand-in for the Cordova host (not served as a plain jar): the activity that hosts the plugins,
// starts the intents they ask for and routes each result back to the plugin that asked.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaHostActivity extends Activity implements CordovaInterface {

	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private CordovaPlugin activityResultCallback;

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
		activityResultCallback = plugin;
		startActivityForResult(intent, requestCode);
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
