/*
 * Callbacks for the Wi-Fi server starting and for its normal, error or unauthorized termination.
 */
package com.vallenor.kioskconnect;

public interface KioskTransferListener
{
	public void kioskWifiServerStarted();
	
	public void kioskWifiServerTerminated();
	
	public void kioskWifiServerTerminatedWithError();
	
	public void kioskWifiServerTerminatedUnauthorized();
}
