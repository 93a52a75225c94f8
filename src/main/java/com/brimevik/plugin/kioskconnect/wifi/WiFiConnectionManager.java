/*
 * Joins the device to a WPA-PSK hotspot described by a WifiConfig. establishConnection turns Wi-Fi
 * on if needed and waits for it, builds a platform WifiConfiguration, deletes any saved entry with
 * the same quoted SSID, then adds and enables the new one. The static helpers decide how the SSID
 * and key are written: values that are hex of an accepted length pass through unchanged, others
 * are wrapped in double quotes. The call blocks the calling thread for up to about ten seconds
 * while Wi-Fi starts.
 */
package com.brimevik.plugin.kioskconnect.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brimevik.plugin.kioskconnect.util.Config;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles Wi-Fi connection to a hotspot.
 */
public class WiFiConnectionManager {

	private final WifiManager wifiManager;

	public WiFiConnectionManager(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/**
	 * Returns true only when the network is added and enabled; a Wi-Fi start timeout, an
	 * interrupt, a failed add or a failed enable all return false.
	 */
	public boolean establishConnection(WifiConfig wifiConfig) {
		
		boolean result = false;
		
		if (!wifiManager.isWifiEnabled()) {
		    Log.i(Config.TAG, "Enabling wi-fi...");
		    
		    if (wifiManager.setWifiEnabled(true)) {
		    	Log.i(Config.TAG, "Wi-fi enabled");
		    } else {
		    	Log.w(Config.TAG, "Wi-fi could not be enabled!");
		    }
		    
		    // Wait for Wi-Fi to be enabled
		    int count = 0;
		    while (!wifiManager.isWifiEnabled()) {
		    	// The check runs before each sleep, so up to ten one-second sleeps happen before
		    	// the eleventh check gives up.
		    	if (count >= 10) { // Give up after 10 seconds
		    		Log.i(Config.TAG, "Took too long to enable wi-fi, quitting");
		    		return result;
		    	}
				Log.i(Config.TAG, "Still waiting for wi-fi to enable...");
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ie) {
					// Keep the interrupt for the caller and stop waiting.
					Thread.currentThread().interrupt();
					return result;
				}
				count++;
		    }
		}
		
		WifiConfiguration wifiServiceConfig = new WifiConfiguration();
		wifiServiceConfig.allowedAuthAlgorithms.clear();
		wifiServiceConfig.allowedGroupCiphers.clear();
		wifiServiceConfig.allowedKeyManagement.clear();
		wifiServiceConfig.allowedPairwiseCiphers.clear();
		wifiServiceConfig.allowedProtocols.clear();
		// With no lengths given, any all-hex SSID is kept bare: "cafe" stays cafe, while "home1"
		// becomes "\"home1\"".
		wifiServiceConfig.SSID = quoteNonHex(wifiConfig.getSsid());
		wifiServiceConfig.hiddenSSID = false;
		// Only a 64-digit hex key is passed raw; any other password, such as a passphrase, is
		// quoted.
		wifiServiceConfig.preSharedKey = quoteNonHex(wifiConfig.getPassword(), 64);
		wifiServiceConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiServiceConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiServiceConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		// A kiosk hotspot uses a pre-shared key only; the platform rejects a second key management.
		wifiServiceConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiServiceConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiServiceConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiServiceConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiServiceConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		
	    // Looks up the quoted form built above, so a saved entry stored in that form matches.
	    Integer foundNetworkID = findNetworkInExistingConfig(wifiManager, wifiServiceConfig.SSID);
	    if (foundNetworkID != null) {
	      Log.i(Config.TAG, "Removing old configuration for network " + wifiServiceConfig.SSID);
	      wifiManager.removeNetwork(foundNetworkID);
	      // Removing and saving first keeps a second entry with the same SSID from being added
	      // next to the old one.
	      wifiManager.saveConfiguration();
	    }
	    
	    // addNetwork returns a negative id when the platform rejects the configuration.
	    int networkId = wifiManager.addNetwork(wifiServiceConfig);
	    if (networkId >= 0) {
	      // Try to disable the current network and start a new one.
	      if (wifiManager.enableNetwork(networkId, true)) {
	        Log.i(Config.TAG, "Associating to network " + wifiServiceConfig.SSID);
	        wifiManager.saveConfiguration();
	        result = true;
	      } else {
	        Log.w(Config.TAG, "Failed to enable network " + wifiServiceConfig.SSID);
	      }
	    } else {
	      Log.w(Config.TAG, "Unable to add network " + wifiServiceConfig.SSID);
	    }
		
		return result;
	}

	private static Integer findNetworkInExistingConfig(WifiManager theWifiManager, String ssid) {
	    List<WifiConfiguration> existingConfigs = theWifiManager.getConfiguredNetworks();
	    // The list is null while Wi-Fi is still coming up; no saved network is known then.
	    if (existingConfigs == null) {
	      return null;
	    }
	    
	    // Returns the first saved network whose SSID exactly matches; null means none matched.
	    for (WifiConfiguration existingConfig : existingConfigs) {
	      if (existingConfig.SSID.equals(ssid)) {
	        return existingConfig.networkId;
	      }
	    }
	    return null;
	}
	
	/**
	 * A null value fails the hex test and then maps to null in convertToQuotedString.
	 */
	private static String quoteNonHex(String value, int... allowedLengths) {
	    return isHexOfLength(value, allowedLengths) ? value : convertToQuotedString(value);
	}
	
	private static String convertToQuotedString(String string) {
	    // Empty input also yields null rather than a pair of bare quotes.
	    if (string == null || string.isEmpty()) {
	      return null;
	    }
	    // If already has the quotes at beginning and end, leave it alone
	    if (string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
	      return string;      
	    }
	    // else add the quotes.
	    return '\"' + string + '\"';
	  }
	private static final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]+");
	private static boolean isHexOfLength(CharSequence value, int... allowedLengths) {
	    if (value == null || !HEX_DIGITS.matcher(value).matches()) {
	      return false;
	    }
	    // With no lengths supplied, any non-empty run of hex digits qualifies.
	    if (allowedLengths.length == 0) {
	      return true;
	    }
	    for (int length : allowedLengths) {
	      if (value.length() == length) {
	        return true;
	      }
	    }
	    return false;
	  }
}
