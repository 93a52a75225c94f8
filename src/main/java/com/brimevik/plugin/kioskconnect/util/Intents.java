package com.brimevik.plugin.kioskconnect.util;

/**
 * Constants to be used in Android Intents.
 */
public final class Intents {

	/**
	 * Private constructor so the class only serves as a holder for intent constants and is never
	 * instantiated.
	 */
	private Intents() {}
	
	/**
	 * Action to start scanning for Wi-Fi networks. 
	 */
	public static final String ACTION_SCAN_WIFI = "com.brimevik.plugin.kioskconnect.scanwifi";

}
