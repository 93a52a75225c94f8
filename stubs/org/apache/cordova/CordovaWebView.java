// Stand-in for the Cordova host (not served as a plain jar): the web view that shows the app's pages.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

	public CordovaWebView(Context context) {
		super(context);
	}
}
