package com.brimevik.lib.kioskconnectlib.util;

/**
 * Holds the log tag shared by library classes and cannot be instantiated.
 */
public final class Config {
	
	private Config() {
		// do not instantiate
	}
	
	public static final String TAG = "KioskConnectLib";

}
