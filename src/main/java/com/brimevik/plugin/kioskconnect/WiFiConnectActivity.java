package com.brimevik.plugin.kioskconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevik.lib.kioskconnectlib.KioskConnectService;
import com.brimevik.lib.kioskconnectlib.KioskConnectServiceListener;
import com.brimevik.plugin.kioskconnect.util.Config;
import com.brimevik.plugin.kioskconnect.view.dialog.IndeterminateProgressDialogFragment;
import com.brimevik.plugin.kioskconnect.view.dialog.MessageDialogFragment;
import com.brimevik.plugin.kioskconnect.wifi.WiFiConnectionManager;
import com.brimevik.plugin.kioskconnect.wifi.WifiConfig;
import com.google.zxing.client.android.CaptureActivity;
import com.vallenor.kioskconnect.KioskTransferListener;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiConnectActivity extends FragmentActivity implements MessageDialogFragment.DialogListener
{
	private static final String TAG_MESSAGE_DIALOG = "MESSAGE_DIALOG";
	private static final String TAG_INDETERMINATE_PROGRESS_DIALOG = "PROGRESS_DIALOG";
	private static final String TAG_NOT_CONNECTED_WARNING_DIALOG = "NOTCONNECTED_WARNING_DIALOG";

	private static final int REQUEST_SCAN_WIFI = 0;

	private static final int BACK_MESSAGE_DIALOG_ID = 5;
	private static final int WIFI_NOT_CONNECTED_MESSAGE_DIALOG_ID = 6;

	private KioskConnectService brimevikService;
	private com.vallenor.kioskconnect.KioskConnectService kodakService;

	private KioskMode kioskMode;

	private ImageView backgroundImage;
	private ViewGroup wifiConnectContentContainer;
	private ViewGroup serveMediaContentContainer;

	private WiFiStateChangedReceiver wifiStateChangedReceiver;

	private static boolean returnedFromWifiScan = false;

	private static WifiConfig lastScannedWiFiConfig;

	private AppState state;

	// The connect attempt's 30 s timer; a new scan or onDestroy cancels it.
	private Timer connectTimer;

	// Set between onStop and onStart, when the fragment manager refuses dialog changes; a
	// not-connected warning that comes due then waits for the next onPostResume.
	private boolean stopped;
	private boolean notConnectedWarningDue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_wificonnect);

		wifiConnectContentContainer = (ViewGroup) findViewById(R.id.wifiConnectContainer);
		serveMediaContentContainer = (ViewGroup) findViewById(R.id.serveMediaContainer);
		backgroundImage = (ImageView) findViewById(R.id.backgroundPicture);

		switchState(AppState.NotConnected);

		Button scanWiFiButton = (Button) findViewById(R.id.scanWifiCodeButton);
		scanWiFiButton.setOnClickListener(new View.OnClickListener()
									{
										public void onClick(View v)
										{
											//start QR code scanner
											Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN", null, WiFiConnectActivity.this, CaptureActivity.class);
											scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
											startActivityForResult(scanIntent, REQUEST_SCAN_WIFI);
										}
									}
									);

		TextView established = (TextView) findViewById(R.id.textView1);
		TextView establishedText = (TextView) findViewById(R.id.textView2);

		//TODO put this in the color.xml
		//TODO use new method of getting color id
		int color = 0xFF000000 | KioskConnect.textColor;

		established.setTextColor(color);
		establishedText.setTextColor(color);

		wifiStateChangedReceiver = new WiFiStateChangedReceiver();

		//Initialize the kodak and di support services
		kodakService = new com.vallenor.kioskconnect.KioskConnectService(this);
		brimevikService = new KioskConnectService(this);

		//Retrieve what service is used if there was a config-change
		if (savedInstanceState != null)
		{
			Serializable mode = savedInstanceState.getSerializable("KioskMode");

			// The instanceof check also rejects a missing key, because getSerializable returns
			// null and null is never an instance.
			if (mode instanceof KioskMode)
			{
				kioskMode = (KioskMode) mode;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// While media is being served, Back asks for confirmation instead of leaving at once;
		// leaving would stop the kiosk service in onStop.
		if (state == AppState.ServeMedia)
		{
			showBackButtonWarningDialog();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(Config.TAG, "onPause()");
		// Paired with the register call in onResume; while paused, no Wi-Fi change reaches
		// onWiFiConnected.
		unregisterReceiver(wifiStateChangedReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(Config.TAG, "onResume()");

		//setup the filter to listen for connected to wifi state
		final IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiStateChangedReceiver, filter);
	}

	@Override
	protected void onPostResume()
	{
		// Runs on every return to the foreground, after onResume has registered the Wi-Fi
		// receiver, so a connection started here cannot complete before the receiver can hear it.
		super.onPostResume();
		Log.d(Config.TAG, "onPostResume()");

		if (notConnectedWarningDue)
		{
			notConnectedWarningDue = false;
			if (state != AppState.ServeMedia)
			{
				hideDialog(TAG_INDETERMINATE_PROGRESS_DIALOG);
				showWiFiNotConnectedWarningDialog();
			}
		}

		//Check if we returned from scanning a wi-fi qr code
		//and if we have received the result of the scanning yet
		if (returnedFromWifiScan)
		{
			if (lastScannedWiFiConfig != null)
			{
				//show progressdialog and start establishing connection in background
				showIndeterminateProgressDialog(R.string.establishing_connection);

				EstablishWiFiConnection establishConnectionThread = new EstablishWiFiConnection((WifiManager) getSystemService(Context.WIFI_SERVICE));
				establishConnectionThread.execute(lastScannedWiFiConfig);

				if (connectTimer != null)
				{
					connectTimer.cancel();
				}
				connectTimer = new Timer("WiFiConnectTimer");
				// After 30000 ms (30 s), the warning appears unless the state has reached
				// ServeMedia by then. Only a new scan or onDestroy cancels the timer, so it fires
				// even after a connection that succeeded late and then dropped back.
				connectTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// The timer thread can only skip the warning by reading the state; UI work
						// has to be posted back to the main thread.
						if (WiFiConnectActivity.this.state != AppState.ServeMedia)
						{
							WiFiConnectActivity.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (stopped)
									{
										notConnectedWarningDue = true;
										return;
									}
									hideDialog(TAG_INDETERMINATE_PROGRESS_DIALOG);
									showWiFiNotConnectedWarningDialog();
								}
							});
						}
					}
				}, 30000);
			}
			// Cleared whether or not the scan produced a usable config, so later resumes do not
			// repeat the connect attempt or the timeout.
			returnedFromWifiScan = false;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(Config.TAG, "onStart()");
		stopped = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(Config.TAG, "onStop()");
		stopped = true;
		// Leaving the foreground tears down whichever kiosk server is running. kioskMode stays
		// set, so onDestroy sends the same stop again.
		if (kioskMode == KioskMode.Kodak)
		{
			kodakService.emergencyStopWifiServer();
		}
		else if (kioskMode == KioskMode.BrimeVik)
		{
			brimevikService.stopService();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.d(Config.TAG, "onDestroy()");

		if (connectTimer != null)
		{
			connectTimer.cancel();
		}

		if (kioskMode == KioskMode.Kodak)
		{
			kodakService.emergencyStopWifiServer();
		}
		else if (kioskMode == KioskMode.BrimeVik)
		{
			brimevikService.stopService();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		//If we are in an active state (i.e. not in state when waiting at creation for user to push button)
		//then write it to the bundle state (e.g. if activity is destroyed)
		if (kioskMode != null)
		{
			outState.putSerializable("KioskMode", kioskMode);
		}
	}

	private void switchState(AppState newState)
	{
		state = newState;

		switch (state)
		{
			case NotConnected:
				serveMediaContentContainer.setVisibility(View.GONE);
				wifiConnectContentContainer.setVisibility(View.VISIBLE);
				backgroundImage.setColorFilter(null);
				break;
			case ServeMedia:
				serveMediaContentContainer.setVisibility(View.VISIBLE);
				wifiConnectContentContainer.setVisibility(View.GONE);

				// Lightens the background behind the serving view. Leaving the NotConnected state
				// clears this filter.
				backgroundImage.setColorFilter(0xAAFFFFFF, PorterDuff.Mode.LIGHTEN);
				break;
		}
	}

	private enum AppState
	{
		NotConnected,
		ServeMedia
	}

	private void onWiFiConnected(WifiInfo wifiInfo)
	{
		// Android reports a named network's SSID wrapped in double quotes, so they are stripped
		// before the name is matched against the known kiosk types.
		String connectedToSSID = wifiInfo.getSSID().replace("\"", "");

		Log.d(Config.TAG,
			  "IP: " + wifiInfo.getIpAddress() +
			  " Connected to "+ connectedToSSID +" state= " + wifiInfo.getSupplicantState().toString() +
			  " detailed state= " + wifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()));

		//Check type of connection and start the corresponding service
		switch (WifiConfig.checkType(connectedToSSID))
		{
			case KODAK:
				Log.d(Config.TAG, "Starting kodak service");
				//Start the Kodak KiosConnect service

				kioskMode = KioskMode.Kodak;
				kodakService.startWiFiServer(new KodakConnectTransferListener(), null);

				// The broadcast receiver can run while the dialogs are being changed, so the
				// dialog and view changes are posted through runOnUiThread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						//Switch state to ServeMedia & hide progress dialog
						hideDialog(TAG_INDETERMINATE_PROGRESS_DIALOG);
						switchState(AppState.ServeMedia);
					}
				});
				break;

			case BRIMEVIK:
				Log.d(Config.TAG, "Starting di support service");
				//Start the di support service

				kioskMode = KioskMode.BrimeVik;
				brimevikService.startWifiService(new BrimeVikConnectTransferListener(), getSupportLoaderManager());

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						//Switch state to ServeMedia & hide progress dialog
						hideDialog(TAG_INDETERMINATE_PROGRESS_DIALOG);
						switchState(AppState.ServeMedia);
					}
				});
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d(Config.TAG, "onActivityResult()");

		if (requestCode == REQUEST_SCAN_WIFI)
		{
			//Set this variable to true if we have returned from scanning the
			//wifi QR-code. onPostResume() can tell by this variable if it needs
			//to start connecting via wifi. This is needed since we can't start
			//the wifi connection before we hit onPostResume, since else the
			//BroadCastReceiver associated with WiFi changes won't yet be registered
			//and we won't receive any notifications
			returnedFromWifiScan = true;

			//Store result in temporary buffer. We cannot start connecting to the
			//given WiFi-network until we reach onPostResume()
			if (resultCode == RESULT_OK)
			{
				String contents = intent.getStringExtra("SCAN_RESULT");

				try
				{
					lastScannedWiFiConfig = WifiConfig.parseFromQRCode(contents);
				}
				catch (Exception e)
				{
					lastScannedWiFiConfig = null;
					Log.e(Config.TAG, "Scanned content is not a valid wifi qrcode", e);
				}
			}

			else if (resultCode == RESULT_CANCELED)
			{
				lastScannedWiFiConfig = null;
			}
		}
	}

	private void showIndeterminateProgressDialog(int messageResourceId)
	{
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_INDETERMINATE_PROGRESS_DIALOG);

		// An existing fragment under the same tag is reused, so its earlier message stays and the
		// new messageResourceId is ignored.
		if (dlg == null)
		{
			dlg = IndeterminateProgressDialogFragment.create(messageResourceId);
		}

		dlg.show(getSupportFragmentManager(), TAG_INDETERMINATE_PROGRESS_DIALOG);
	}

	private void showBackButtonWarningDialog()
	{
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_MESSAGE_DIALOG);

		if (dlg == null)
		{
			dlg = MessageDialogFragment.create(R.string.backButtonWarning, true, true, BACK_MESSAGE_DIALOG_ID);
		}

		dlg.show(getSupportFragmentManager(), TAG_MESSAGE_DIALOG);
	}

	private void hideDialog(String dialogFragmentTag)
	{
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogFragmentTag);

		if (dlg != null)
		{
			dlg.dismiss();
		}
	}

	private void showWiFiNotConnectedWarningDialog()
	{
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_NOT_CONNECTED_WARNING_DIALOG);

		if (dlg == null)
		{
			dlg = MessageDialogFragment.create(R.string.noWifiWarning, true, false, WIFI_NOT_CONNECTED_MESSAGE_DIALOG_ID);
		}

		dlg.show(getSupportFragmentManager(), TAG_NOT_CONNECTED_WARNING_DIALOG);
	}

	@Override
	public void onPositiveButtonClicked(int id)
	{
		switch (id)
		{
			// Only the Back warning acts on confirmation. The not-connected warning's id has no
			// case here, so confirming it only dismisses it.
			case BACK_MESSAGE_DIALOG_ID:
				finish();
				break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int id)
	{
	}

	private class KodakConnectTransferListener implements KioskTransferListener
	{
		@Override
		public void kioskWifiServerStarted()
		{
			Log.d(Config.TAG, "kioskWifiServerStarted");
		}

		@Override
		public void kioskWifiServerTerminated()
		{
			Log.d(Config.TAG, "kioskWifiServerTerminated");
			finish();
		}

		@Override
		public void kioskWifiServerTerminatedUnauthorized()
		{
			Log.d(Config.TAG, "kioskWifiServerTerminatedUnauthorized");
			finish();
		}

		@Override
		public void kioskWifiServerTerminatedWithError()
		{
			Log.d(Config.TAG, "kioskWifiServerTerminatedWithError");
			finish();
		}
	}

	private class BrimeVikConnectTransferListener implements KioskConnectServiceListener
	{
		@Override
		public void onKioskConnectionReceiveRequest()
		{

		}

		@Override
		public void onKioskCloseConnectionRequest()
		{
			finish();
		}
	}

	/**
	 * Static so the background task holds no reference to the activity. Its Boolean result is
	 * ignored; success is detected by the broadcast receiver instead.
	 */
	private static class EstablishWiFiConnection extends AsyncTask<WifiConfig, Integer, Boolean>
	{
		private WifiManager wifiManager;

		public EstablishWiFiConnection(WifiManager wifiManager)
		{
			super();
			this.wifiManager = wifiManager;
		}

		@Override
		protected Boolean doInBackground(WifiConfig... configs)
		{
			// Only the first config is used; execute is always called with exactly one.
			WifiConfig config = configs[0];

			WiFiConnectionManager wifiConnector = new WiFiConnectionManager(wifiManager);

			return wifiConnector.establishConnection(config);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
		}
	}

	private class WiFiStateChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			final ConnectivityManager mgrConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			mgrConn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			final WifiManager mgrWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifi = mgrWifi.getConnectionInfo();

			Log.d(Config.TAG,"BroadcastReceiver received change SSID: - " + wifi.getSSID() +
				  " state= " + wifi.getSupplicantState().toString() +
			  	  " detailed state= " + wifi.getDetailedStateOf(wifi.getSupplicantState()));

			//Check if we are connected to a wireless network
			String currentSSID = wifi.getSSID();

			// Only a completed supplicant handshake counts as connected. Earlier stages such as
			// associating or authenticating also raise NETWORK_STATE_CHANGED_ACTION and are
			// ignored here.
			if (currentSSID != null && wifi.getSupplicantState().equals(SupplicantState.COMPLETED))
			{
				//We are connected to a wifi network - may have received an SSID from a QR code
				onWiFiConnected(wifi);
			}
		}
	}

	private enum KioskMode
	{
		Kodak,
		BrimeVik
	}
}
