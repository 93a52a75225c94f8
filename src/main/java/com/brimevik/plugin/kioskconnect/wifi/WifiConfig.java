package com.brimevik.plugin.kioskconnect.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.brimevik.plugin.kioskconnect.util.ParcelUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wi-Fi configuration parsed from a QR code. Example from Kodak Kiosk:<br><br>
 * 
 * <pre>
 * "WIFI:T:WPA;S:kodak.00000000-0000-0000-0000-000000000000;P:examplepassword;;"
 * </pre>
 * 
 */
public class WifiConfig implements Parcelable {
	
	public static enum WiFiKioskType {
		KODAK,
		BRIMEVIK,
		UNKNOWN
	}
	
	/**
	 * Substring markers used to recognise the kiosk type from an SSID.
	 */
	public static final String BRIMEVIK_SSID_IDENTIFIER = "kioskwifi.";
	
	public static final String KODAK_SSID_IDENTIFIER = "kodak.";
	
	public static WiFiKioskType checkType(String ssid) {
		if (ssid == null) {
			return WiFiKioskType.UNKNOWN;
		}
		// Checked before the Kodak marker, so an SSID containing both counts as BRIMEVIK.
		if (ssid.contains(BRIMEVIK_SSID_IDENTIFIER)) {
			return WiFiKioskType.BRIMEVIK;
		}
		if (ssid.contains(KODAK_SSID_IDENTIFIER)) {
			return WiFiKioskType.KODAK;
		}
		return WiFiKioskType.UNKNOWN;
		
	}
	/**
	 * The <code>SSID</code> of a Wi-Fi hotspot. This refers to the Wi-Fi network name as broadcast to friendly computer and devices nearby.
	 */
	private String ssid;
	
	/**
	 * The password for a kiosk Wi-Fi hotspot.
	 */
	private String password;
	
	/**
	 * Reads fields in the same order writeToParcel writes them; the two must stay aligned.
	 */
	public WifiConfig(Parcel in) {
		ssid = ParcelUtils.readStringFromParcel(in);
		password = ParcelUtils.readStringFromParcel(in);
	}
	
	/**
	 * Matches the SSID portion of a Wi-Fi QR code by lookbehind for <code>S:</code>
	 * and lookahead for <code>;</code> (semi-colon).
	 */
	private static final Pattern SSID_PATTERN = Pattern.compile("(?<=S:)((?:[^\\;\\?\\\"\\$\\[\\\\\\]\\+])|(?:\\\\[\\\\;,:]))+(?<!\\\\;)(?=;)");

	/**
	 * Matches the password portion of a Wi-Fi QR code by lookbehind for <code>P:</code>
	 * and lookahead for <code>;</code> (semi-colon).
	 */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("(?<=P:)((?:\\\\[\\\\;,:])|(?:[^;]))+(?<!\\\\;)(?=;)");
	
	/**
	 * Constructs a {@link WifiConfig} object from a Wi-Fi QR code contents.
	 * @param contents The textual contents of the QR code.
	 * @return A Wi-Fi configuration.
	 * 
	 * @throws Exception Thrown if config could not be parsed from Wi-Fi QR code.
	 */
	public static WifiConfig parseFromQRCode(String contents) throws Exception {
		Matcher ssidMatcher = SSID_PATTERN.matcher(contents);
		Matcher passwordMatcher = PASSWORD_PATTERN.matcher(contents);
		
		// Both fields are required; a QR code without a password, for example an open network, is
		// rejected.
		if (!ssidMatcher.find() || !passwordMatcher.find()) {
			throw new Exception("Invalid wifi configuration. Unablte to find ssid or password");
		}
		
		// Escape backslashes are kept as they appear in the matched text.
		String ssid = ssidMatcher.toMatchResult().group();
		String password = passwordMatcher.toMatchResult().group();
		
		return new WifiConfig(ssid, password);
	}
	
	public WifiConfig(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
	}
	
	/**
	 * @return The <code>SSID</code> of a Wi-Fi hotspot. This refers to the Wi-Fi network name as broadcast to friendly computer and devices nearby.
	 */
	public String getSsid() {
		return ssid;
	}
	
	/**
	 * @return The password for a kiosk Wi-Fi hotspot.
	 */
	public String getPassword() {
		return password;
	}
	
	public WiFiKioskType getKioskType() {
		return checkType(ssid);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public int describeContents() {

		return 0;
	}
	
	public static final Parcelable.Creator<WifiConfig> CREATOR = new Parcelable.Creator<WifiConfig>() {
		public WifiConfig createFromParcel(Parcel in) {
			return new WifiConfig(in);
		}

		public WifiConfig[] newArray(int size) {
			return new WifiConfig[size];
		}
	};

	/**
     * {@inheritDoc}
     */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, ssid);
		ParcelUtils.writeStringToParcel(dest, password);
	}
}
