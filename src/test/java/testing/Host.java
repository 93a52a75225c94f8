package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHostActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * The host's part in a test: the host activity, one plugin loaded into it, and the results the
 * plugin sends back.
 */
public class Host {

	/**
	 * setup() takes the activity through create, start and resume before any plugin uses it.
	 */
	public final CordovaHostActivity activity = Robolectric.buildActivity(CordovaHostActivity.class).setup().get();
	public final CordovaWebView webView = new CordovaWebView(activity);
	/**
	 * Synchronized because plugins may send results from worker threads while the test reads the
	 * list.
	 */
	public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

	private final CallbackContext callback = new CallbackContext() {
		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}
	};

	private final CordovaPlugin plugin;

	public Host(CordovaPlugin plugin) {
		this.plugin = plugin;
		plugin.initialize(activity, webView);
	}

	public PluginResult execute(String action, String args) throws Exception {
		// Clearing the list first means this returns only a result sent during this execute. It
		// gives null when the plugin answers later.
		results.clear();
		plugin.execute(action, new JSONArray(args), callback);
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * The intent the plugin started, answered later with answer().
	 */
	public Intent started() {
		// Each call takes the next started intent, so one intent cannot be answered twice.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/**
	 * Hands a result to the host as the started screen ends, and waits for the plugin's answer.
	 */
	public PluginResult answer(Intent started, int resultCode, Intent data) {
		int before = results.size();
		shadowOf(activity).receiveResult(started, resultCode, data);
		// Waits for a result beyond those present before the hand-over.
		idleUntil(() -> results.size() > before);
		return results.get(results.size() - 1);
	}

	/**
	 * Runs the main looper until the condition holds, for at most 20 seconds.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The pause lets background threads run between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The loop still runs until the condition holds or
				// the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
