package com.brimevik.plugin.kioskconnect;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskConnect extends CordovaPlugin {
	private static final int CONNECT_INTENT_REQUEST = 1;
	
	private CallbackContext currentCallbackContext;

	private CordovaInterface cordova;
	
	private final static String PLUGIN_ACTION_CONNECT_AND_SERVE = "establishConnection";
	
    /**
     * Constructor.
     */
    public KioskConnect() {
    }
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    	super.initialize(cordova, webView);
    	
    	this.cordova = cordova;
    }

	/**
	 * Static, so colors set by one call persist for every later call and all instances.
	 */
	public static int titleColor = 0x00FFFFFF;
   	public static int textColor = 0x00FFFFFF;


    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean ret = false;
    	// Only the latest callback is kept; a second call before the activity returns overwrites
    	// the first.
    	currentCallbackContext = callbackContext;

		if (PLUGIN_ACTION_CONNECT_AND_SERVE.equalsIgnoreCase(action)) {
			final Intent intent = new Intent(cordova.getActivity(), WiFiConnectActivity.class);
			try {
				// Expects args[0] to be an object with a "colors" object holding integer textColor
				// and titleColor; any failure keeps the previous colors. An opaque color such as
				// 0xFF00AA00 is beyond the int range and arrives as a long.
				JSONObject colors = (JSONObject) args.getJSONObject(0).get("colors");
				textColor = (int) colors.getLong("textColor");
				titleColor = (int) colors.getLong("titleColor");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The activity is launched after the colors are stored, so it reads this call's colors.
			this.cordova.startActivityForResult(this, intent, CONNECT_INTENT_REQUEST);
			ret = true;


	    } else {
	    	// action not recognized
	    }
    	
    	return ret;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch (requestCode) {
	    	// Any result code, including a cancel, is reported as success.
	    	case(CONNECT_INTENT_REQUEST):
	    		currentCallbackContext.success();
	    		break;
    		default:
    			currentCallbackContext.error("Unknown result");
    			break;
    	}
    }
    
    
}
