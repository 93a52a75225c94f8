/*
 * Lets the user scan a Wi-Fi QR code, join that network and start the kiosk connection service,
 * while showing which Wi-Fi network the device is on. The scan button launches the barcode capture
 * activity, and onActivityResult parses its text into a WifiConfig and hands it to
 * WiFiConnectionManager. A broadcast receiver, registered in onResume and removed in onPause,
 * refreshes the network label on every Wi-Fi or connectivity change. The last config that
 * connected is kept in a field and carried across recreation through the saved-instance bundle.
 */
package com.brimevik.plugin.kioskconnect.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brimevik.lib.kioskconnectlib.KioskConnectService;
import com.brimevik.lib.kioskconnectlib.KioskConnectServiceListener;
import com.brimevik.plugin.kioskconnect.R;
import com.brimevik.plugin.kioskconnect.util.Config;
import com.brimevik.plugin.kioskconnect.wifi.WiFiConnectionManager;
import com.brimevik.plugin.kioskconnect.wifi.WifiConfig;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Main fragment.
 */
public class ServeMediaLibraryFragment extends Fragment implements KioskConnectServiceListener {

	/**
	 * Request code for a scan Wi-Fi QR code intent.
	 */
	private static final int REQUEST_SCAN_WIFI = 0;

	/**
	 * Button used to scan Wi-Fi QR code.
	 */
	private Button scanQrCodeButton;
	/**
	 * Built in onCreateView and only registered between onResume and onPause, so onCreateView must
	 * have run before onResume registers it.
	 */
	private BroadcastReceiver wifiStateChangedReceiver;
	/**
	 * Created lazily on the first start-button click and reused on later clicks.
	 */
	private KioskConnectService kioskConnectService;
	private TextView connectedWifiTextView;
	/**
	 * Set only after establishConnection succeeds; restored from and saved to the "scannedConfig"
	 * key, and used to match the current SSID in updateWiFiLabel.
	 */
	private WifiConfig lastScannedWiFiConfig;

	private Button startServiceButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		
		scanQrCodeButton = (Button) rootView.findViewById(R.id.scanWifiCodeButton);
		startServiceButton = (Button) rootView.findViewById(R.id.restartServiceButton);
		connectedWifiTextView = (TextView) rootView.findViewById(R.id.connectedWiFiTextView);
		
		scanQrCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Start Scanning for QR Wifi configuration code
				Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN", null, getActivity(), CaptureActivity.class);
				
				// Calling startActivityForResult on the fragment routes the result back to this
				// fragment's onActivityResult under REQUEST_SCAN_WIFI.
				startActivityForResult(scanIntent, REQUEST_SCAN_WIFI);
			}
		});
		
		startServiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (kioskConnectService == null) {
					kioskConnectService = new KioskConnectService(getActivity());
    			}
				
				// Passes this fragment as the listener, so the service reports back through the
				// two (empty) callbacks at the end of the class.
				kioskConnectService.startWifiService(ServeMediaLibraryFragment.this, getActivity().getSupportLoaderManager());
			}
		});
		
		startServiceButton.setEnabled(true);
		
		wifiStateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateWiFiLabel();
			}
		};
		
		// The key must match the one written in onSaveInstanceState, or the scanned config is lost
		// on rotation.
		if (savedInstanceState != null) {
			lastScannedWiFiConfig = savedInstanceState.getParcelable("scannedConfig");
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Asks ConnectivityManager whether Wi-Fi is connected, then reads the SSID from WifiManager,
	 * posting label text to the UI thread in both branches.
	 */
	private void updateWiFiLabel() {
		
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (!wifi.isConnected()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					connectedWifiTextView.setText("Not yet connected");
				}
			});
		} else {
		    WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		    String name = wifiInfo.getSSID();
		    // A null SSID leaves the label unchanged and skips the button check.
		    if (name == null) {
		    	return;
		    }
		    
		    // Android reports UTF-8 SSIDs wrapped in double quotes, so "\"home1\"" becomes home1,
		    // the same form the QR code gives.
		    final String currentWiFiSSID = name.replace("\"", "");
		    
		    getActivity().runOnUiThread(new Runnable() {
				public void run() {
					connectedWifiTextView.setText(currentWiFiSSID);
				}
			});
		    // Case-insensitive, so an SSID differing from the scanned one only in letter case
		    // still counts as the scanned network.
		    if (lastScannedWiFiConfig != null && lastScannedWiFiConfig.getSsid().equalsIgnoreCase(currentWiFiSSID)) {
		    	startServiceButton.setEnabled(true);
		    }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the receiver is registered only while the
		// fragment is resumed.
		getActivity().unregisterReceiver(wifiStateChangedReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(wifiStateChangedReceiver,intentFilter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(lastScannedWiFiConfig != null) {
			outState.putParcelable("scannedConfig", lastScannedWiFiConfig);
		}
	}
	
	/**
	 * Receives the result of our scanning requests.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled scans are ignored.
		if (requestCode == REQUEST_SCAN_WIFI) {
			if (resultCode == Activity.RESULT_OK) {

				// The capture activity returns the decoded QR text in the "SCAN_RESULT" extra.
				String contents = data.getStringExtra("SCAN_RESULT");
				
				try {
					// Throws when the text lacks an SSID or password; that lands in the catch
					// below and is only logged.
					WifiConfig wifiConfig = WifiConfig.parseFromQRCode(contents);
					
					WiFiConnectionManager wfManager = new WiFiConnectionManager((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));
					if (wfManager.establishConnection(wifiConfig)){
						lastScannedWiFiConfig = wifiConfig;
					} else {
						Log.w(Config.TAG, "Unable to connect to wifi");
					}
				} catch (Exception ex) {
					Log.e(Config.TAG, "Invalid wifi configuration", ex);
				}
			}
		}
	}

	@Override
	public void onKioskConnectionReceiveRequest() {
	}

	@Override
	public void onKioskCloseConnectionRequest() {
	}
}
