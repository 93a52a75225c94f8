/*
 * Wraps a Wi-Fi server for the caller: starting builds a KioskWifiServer from the stored context,
 * the listener and the tagged photo list, then runs it on a new thread. The emergency stop reaches
 * only the most recently started server, because each start replaces the field. The version
 * getters return fixed static strings.
 */
package com.vallenor.kioskconnect;

import android.content.Context;

import java.util.ArrayList;

public class KioskConnectService
{
	static protected String versionName = "2.0.0.0";
	static protected String buildDate = "201402111400N";
	private Context mContext;
	private KioskWifiServer wifiServer;
	
	public KioskConnectService(Context c)
	{
		mContext = c;
	}
	
	public boolean startWiFiServer(final KioskTransferListener ktl, ArrayList<String> taggedPhotos)
	{
		wifiServer = new KioskWifiServer(mContext,ktl,taggedPhotos);
		new Thread(wifiServer).start();
		// Returns true as soon as the thread is launched, without waiting for it to run.
		return true;
	}
	
	public void emergencyStopWifiServer()
	{
		// Does nothing if no server was ever started.
		if(wifiServer != null)
			wifiServer.terminate();
	}
	
	public String getSDKVersion()
	{
		return versionName;
	}
	
	public String getSDKBuildDate()
	{
		return buildDate;
	}

}
