package com.brimevik.plugin.kioskconnect.util;

import android.os.Parcel;

/**
 * Null-safe helpers for parcelling values; each read mirrors its write.
 */
public final class ParcelUtils {

	/**
	 * Private constructor so the class only serves as a holder for static helpers and is never
	 * instantiated.
	 */
	private ParcelUtils() {}

	/**
	 * Writes a presence flag, then the string if it is not null.
	 */
	public static void writeStringToParcel(Parcel dest, String value) {
		// The flag lets the reader tell null from any string. A null writes only the flag 0.
		dest.writeInt(value == null ? 0 : 1);
		if (value != null) {
			dest.writeString(value);
		}
	}

	/**
	 * Must be called at the position of the matching write. A flag of 0 means no string follows.
	 */
	public static String readStringFromParcel(Parcel in) {
		return in.readInt() == 0 ? null : in.readString();
	}
}
