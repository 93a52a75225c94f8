/*
 * Lists three termination outcomes, each carrying a fixed text that toString returns in place of
 * the constant's name.
 */
package com.vallenor.kioskconnect;

public enum PreviousWifiTerminationStatus
{
	NORMAL("NoPreviousConnection"),
	ERROR("KodakKioskConnectInterfaceTerminatedWithError"),
	UNAUTHORIZED("KodakKioskConnectInterfaceTerminatedUnauthorized");
	
	final String text;
	
	private PreviousWifiTerminationStatus(final String t)
	{
		text = t;
	}
	
	public String toString()
	{
		return text;
	}
}
