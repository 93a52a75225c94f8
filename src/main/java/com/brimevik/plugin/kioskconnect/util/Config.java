package com.brimevik.plugin.kioskconnect.util;

/**
 * Class holding constants for the KioskConnect plugin.
 */
public final class Config {
	
	/**
	 * Private constructor so the class only serves as a holder for constants and is never
	 * instantiated.
	 */
	private Config() {}
	
	public static final String TAG = "KioskConnect Plugin";

}
