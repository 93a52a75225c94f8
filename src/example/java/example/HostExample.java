package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHostActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part for one call: builds the host activity, creates the plugin named by
 * -Dplugin, initializes it and calls execute with -Daction and -Dargs (a JSON array), then prints
 * every result the plugin sends and every intent it starts.
 *
 * mvn -q test -Dtest=HostExample -Dplugin=DiToolbox -Daction=imageResize -Dargs='["file:///tmp/photo.jpg","800","85"]'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/**
	 * The empty prefix comes first, so -Dplugin may also be a fully qualified class name.
	 * Otherwise each package is tried in this order and the first class found is used.
	 */
	private static final String[] PLUGIN_PACKAGES = { "", "org.apache.cordova.plugin.",
			"de.brimevik.imagegallerylib.", "com.brimevik.plugin.kioskconnect." };

	@Test
	public void run() throws Exception {
		CordovaHostActivity host = Robolectric.buildActivity(CordovaHostActivity.class).setup().get();
		CordovaPlugin plugin = (CordovaPlugin) pluginClass(System.getProperty("plugin", "DiToolbox"))
				.getDeclaredConstructor().newInstance();
		// The plugin is bound to the host activity and a web view before execute, so it can start
		// activities and run work from there.
		plugin.initialize(host, new CordovaWebView(host));

		String action = System.getProperty("action", "");
		JSONArray args = new JSONArray(System.getProperty("args", "[]"));
		System.out.println("execute " + action + " " + args);
		boolean taken = plugin.execute(action, args, new CallbackContext() {
			@Override
			public void sendPluginResult(PluginResult result) {
				System.out.println("result " + result.getStatus() + " " + result.getMessage());
			}
		});
		System.out.println("execute returned " + taken);

		// Lets work the plugin queued on the thread pool or the main thread finish.
		Thread.sleep(500);
		// Runnables the plugin posted to the main looper run only when it is idled. Activities
		// they start are recorded after that.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Each call takes one recorded intent off the queue, so the loop prints each started
		// activity once, in order.
		while ((started = shadowOf(host).getNextStartedActivity()) != null) {
			System.out.println("started " + started + " extras " + started.getExtras());
		}
	}

	private static Class<?> pluginClass(String name) throws ClassNotFoundException {
		for (String pkg : PLUGIN_PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		// Reached only when no package in PLUGIN_PACKAGES holds the class.
		throw new ClassNotFoundException(name);
	}
}
