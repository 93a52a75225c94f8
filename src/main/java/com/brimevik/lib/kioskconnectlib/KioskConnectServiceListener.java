/*
 * Callbacks for album listing requests and close-connection requests from clients.
 */
package com.brimevik.lib.kioskconnectlib;

public interface KioskConnectServiceListener {
	public void onKioskConnectionReceiveRequest();
	public void onKioskCloseConnectionRequest();
}
