/*
 * Runs a phone-side loop that serves a kiosk over HTTP: run() repeatedly GETs a JSON command from
 * the kiosk on a fixed port, dispatches on its CommandType, and answers each one with a POST back
 * to the kiosk carrying the same Kiosk-GUID header. Answers are built from the device's
 * MediaStore: album lists grouped by bucket or by month, per-album photo metadata as XML,
 * thumbnails and full-resolution JPEGs, plus version and battery status. Image uploads run on
 * short-lived worker threads that the loop waits on with a time limit, sending a NO-DATA reply if
 * they overrun. The volatile mTerminated flag ends the loop; it is set by the loop itself, by a
 * 401 from any request, or by terminate(). terminatedCode then picks the listener callback and the
 * static status reported in the next session's version reply.
 */
package com.vallenor.kioskconnect;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the caller starts it on its own thread; one instance serves one session,
 * since run() leaves mTerminated true and never resets it.
 */
class KioskWifiServer implements Runnable
{

	private final String TAG = "KioskWifiServer";


	/**
	 * Album id handed to the kiosk for the tagged set; sendPhotosMetadata compares against it to
	 * route a request to getTaggedSetMetadata instead of a bucket or month query.
	 */
	private final String mTaggedSetAlbumID = "taggedSetAlbumId";
	/**
	 * Number of whole months covered by date albums: offsets 0 down to -23 each get their own
	 * album, and anything older falls into the olderImages album.
	 */
	private final int mMaximumNumberOfMonthsAgo = 24; // maximum 2 years;
	/**
	 * Album id for every photo taken before the first of the month 23 months back;
	 * enumerateAlbumsByDate and getPhotosMetaDataByDate must use the same string.
	 */
	private final String olderImagesIdString = "olderImages";
	/**
	 * Chooses bucket albums (false) or date albums (true); sendAlbumsMetaData and
	 * sendPhotosMetadata both read it, so the ids sent in one reply are the kind the other
	 * expects.
	 */
	boolean sortByDate = false;

	/**
	 * Titles shown for the oldest date album; otherPhotos below titles the album of photos dated
	 * next month or later.
	 */
	String earlierPhotos = "Earlier Photos";
	String otherPhotos = "Other Photos";

	/**
	 * Album id for photos dated from the first of next month onward.
	 */
	private final String laterImagesIdString = "laterImages";

	
    /**
     * SQL fragment limiting queries to JPEG MIME types; every photo query wraps it in parentheses
     * because the constructor may append an OR clause for PNG.
     */
    String  imageSelector = MediaStore.Images.Media.MIME_TYPE + " = " + DatabaseUtils.sqlEscapeString("image/jpeg")
            + " OR " + MediaStore.Images.Media.MIME_TYPE + " = " + DatabaseUtils.sqlEscapeString("image/jpg");
    
    /**
     * Starts true but is cleared in the constructor unless the PNG converter loaded, so PNG files
     * are listed only when they can be converted.
     */
    boolean showPng = true;
    boolean isFromRss = false;
    /**
     * Static converter method found by reflection; set only once initRssPng2JpgConvertor has found
     * it.
     */
    Method pngToJpg;
    
    /**
     * Folder, relative to the external storage root, that receives PNG files converted to JPEG
     * before upload.
     */
    String TEMP_FOLDER = "/temp/.kodak";
	
	/**
	 * Static so it outlives this instance: each run() records how it ended here, and the next
	 * session's GetVersion reply reports it.
	 */
	private static PreviousWifiTerminationStatus previousWifiTerminationStatus = PreviousWifiTerminationStatus.NORMAL; 

	/**
	 * Volatile because the loop thread reads it while upload worker threads and the terminate()
	 * thread write it.
	 */
	private volatile boolean mTerminated = false;

	private Context mContext = null;

	/**
	 * Receives start and end callbacks; may be null, and every call site checks for that.
	 */
	private KioskTransferListener listener = null;
	/**
	 * URIs of photos to share exclusively; when non-empty, the album list offers only the tagged
	 * set.
	 */
	private ArrayList<String> taggedPhotos = null;

	/**
	 * Client for POST replies, used by processKioskCommand and sendUserTerminationRequest; polls
	 * and image uploads each create their own client.
	 */
	DefaultHttpClient httpClient;
	HttpContext localContext;

	ArrayList<String> wifiNameList;

	/**
	 * Address used in every request URL; only getKioskCommand changes it.
	 */
	String wifiName;
	Iterator<String> wifiNameListIterator;

	/**
	 * Kiosk HTTP port used for every request URL.
	 */
	String port = "51762";

	private BatteryReceiver batteryReceiver;
	/**
	 * Percentage 0 to 100 reported in status and version replies; stays 100 until the first
	 * battery broadcast arrives.
	 */
	private int batteryLevel = 100;
	
	/**
	 * Reason the loop stopped; 0 means no reason was set, in which case run() makes no listener
	 * call.
	 */
	private int terminatedCode = 0;
	
	/**
	 * Termination codes; only a nonzero value in terminatedCode selects a listener callback and
	 * stored status at the end of run().
	 */
	private final int NORMAL_KIOSK_TERMINATION = 100;
	
	private final int NO_COMMAND_RECEIVED_TIMEOUT = 101;
	private final int ABNORMAL_TERMINATION = 102;
	private final int UNAUTHORIZED_TERMINATION = 103;

	/**
	 * Receives battery broadcasts and stores a rounded percentage in batteryLevel.
	 */
	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{

		    // Missing extras fall back to level 0 and scale 100.
		    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		    // Integer math in tenths: with level 37 and scale 40, 1000*37/40 = 925, plus 5 is 930,
		    // divided by 10 gives 93.
		    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		    // scale batteryLevel to a range between 0 and 100.
		    // 5 is the rounding factor (batteryLevel = .846, then batteryLevel will be 85)
			batteryLevel = (int) (((5 + 1000 * level / scale) / 10));

		}
	}

	/**
	 * Stores the collaborators, decides PNG support, and builds the shared POST client and the
	 * kiosk address list; no network or receiver work happens until run().
	 */
	protected KioskWifiServer(Context context,
			KioskTransferListener ktl,
			ArrayList<String> taggedURIs)
	{

		mContext = context;
		listener = ktl;
		taggedPhotos = taggedURIs;
		
		// Loads the PNG-to-JPEG converter by reflection; false when the class, field or method is
		// missing or the library flag is false.
		isFromRss = initRssPng2JpgConvertor();
		showPng = showPng && isFromRss;
		// Widening the selector here means album counts, photo lists and date albums all include
		// PNG files.
		if (showPng){
			imageSelector += " OR " + MediaStore.Images.Media.MIME_TYPE 
							+ " = " + DatabaseUtils.sqlEscapeString("image/png") ;
		}
		
		// Parameters for httpClient; connect and read limits of 10 seconds each bound how long a
		// single reply POST can hold up the loop.
		HttpParams myParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(myParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(myParams, "UTF-8");

		// set the timeout in milliseconds until a connection is established
		// the default value is zero, that means the timeout is not used
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(myParams, timeoutConnection);
		// set the socket timeout in milliseconds
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(myParams, timeoutSocket);

		httpClient = new DefaultHttpClient(myParams);

		// One context shared by the polling clients, the reply client and the upload workers.
		localContext = new BasicHttpContext();

		// Candidate kiosk addresses; getKioskCommand steps through them on I/O errors until the
		// first command arrives.
		wifiNameList = new ArrayList<String>();
		// The system property "kiosk.address", when set, replaces the kiosk's fixed addresses.
		if (System.getProperty("kiosk.address") != null)
		{
			wifiNameList.add(System.getProperty("kiosk.address"));
		}
		else
		{
			wifiNameList.add("10.182.206.130");
			wifiNameList.add("10.239.174.130");
			wifiNameList.add("172.25.93.130");
		}
		
		// Start with the first address and a fresh iterator; getKioskCommand advances the iterator
		// on each failed poll and rebuilds it when the list is used up.
		wifiName = wifiNameList.get(0);
		wifiNameListIterator = wifiNameList.iterator();
	}

	/**
	 * Session loop: sets up logging and the battery receiver, polls for commands until
	 * mTerminated, then reports the outcome and releases the receiver and the log file.
	 */
	public void run()
	{	
		Log.initLogEnabled();
		if (Log.logEnabled && Log.fileLogEnabled)
			Log.openFileLogger();
		
		batteryReceiver = new BatteryReceiver();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and batteryLevel is real before the first status reply.
		mContext.registerReceiver(batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Stays false until a command with CommandType arrives; while false, failed polls move to
		// the next address, and once true the address is kept.
		boolean ipAddressValid = false;
		// Time of the last non-null command; it starts at entry so the 60-second idle limit also
		// covers a kiosk that never answers.
		long timestamp = System.currentTimeMillis();

		// Cleared at start so only reasons set during this session decide the callback.
		terminatedCode = 0;
		if(listener != null)
		{
			listener.kioskWifiServerStarted();
		}
		
		while (!mTerminated)
		{
			try {
				// Reset on every pass, so a JSON object without CommandType matches no branch and
				// is ignored, though it still resets the idle timer.
				String commandString = "";
				String GUID = "";
				
				// Returns null on transport errors, non-200 status, and empty or unparsable
				// bodies.
				JSONObject command = getKioskCommand(ipAddressValid);
				if(command != null)
				{

					timestamp = System.currentTimeMillis();
					
					if(command.has("CommandType"))
					{
						commandString = command.getString("CommandType");
						// GUID is copied into the JSON by getKioskCommand from the Kiosk-GUID
						// response header; every reply sends it back.
						if(command.has("GUID")) GUID = command.getString("GUID");
						
						ipAddressValid = true;
						Log.d(TAG, "Received Command="+commandString+"\tGUID="+GUID);
					}

					if(commandString.equals("NoCommand"))
					{
						try
						{
							// Short pause before the next poll when the kiosk has nothing queued,
							// so the loop does not poll back to back.
							Thread.sleep(250);
						}
						catch(InterruptedException ie)
						{

						}
					}
					else if(commandString.equals("Terminate"))
					{
						terminatedCode  = NORMAL_KIOSK_TERMINATION;
						mTerminated = true;
					}
					else if(commandString.equals("GetVersion"))
					{
						sendVersion(GUID);
					}
					else if(commandString.equals("GetAlbumsMetaData"))
					{
						sendAlbumsMetaData(GUID);

					}
					else if(commandString.equals("GetPhotosMetaData"))
					{
						// getString throws JSONException when the field is absent; the outer catch
						// then ends the session as abnormal.
						String albumIdentifier = command.getString("AlbumIdentifier");
						sendPhotosMetadata(GUID, albumIdentifier);
						
					}
					else if(commandString.equals("GetThumbnailImage"))
					{ 
						String requestedImage = command.getString("RequestedImage");
						sendThumbnailImage(GUID,requestedImage);  // RequestedImage is a URI
						
					}
					else if(commandString.equals("GetFullResolutionImage"))
					{
						String requestedImage = command.getString("RequestedImage");
						sendFullResImage(GUID, requestedImage);  // RequestedImage is a URI
						
					}
					else if(commandString.equals("GetStatus"))
					{
						sendStatus(GUID);
					}

				}
				else{
					Log.e(TAG, "command==null");

					// Example: with the last command received at time t, the first null poll after
					// t + 60000 ms ends the loop with the timeout code.
					if ( (System.currentTimeMillis() - timestamp)  > 60000)
					{
						Log.e(TAG, "It has been more than 60 seconds since the last command was successfully retrieved");
						terminatedCode = NO_COMMAND_RECEIVED_TIMEOUT;
						mTerminated = true;
					}
				}
			}
			catch (Exception e)
			{
				// Abnormal termination
			    Log.e(TAG, "Abnormal Termination",  e);
			    // Any exception escaping a handler, such as a bad image id or a missing JSON
			    // field, ends the session with the abnormal code.
			    terminatedCode = ABNORMAL_TERMINATION;
			    mTerminated = true;
			}

		}
		
		mTerminated = true;
		
		// A code of 0 skips all callbacks; that is the case when terminate() stopped the loop,
		// since it sets only mTerminated and sendUserTerminationRequest already notified the
		// listener.
		if(terminatedCode > 0)
		{
			if(terminatedCode == NORMAL_KIOSK_TERMINATION)
			{
				if(listener != null)
				{
					listener.kioskWifiServerTerminated();
				}
				previousWifiTerminationStatus = PreviousWifiTerminationStatus.NORMAL;
			}
			else if(terminatedCode == UNAUTHORIZED_TERMINATION)
			{
				if(listener != null)
				{
					listener.kioskWifiServerTerminatedUnauthorized();
				}
				previousWifiTerminationStatus = PreviousWifiTerminationStatus.UNAUTHORIZED;
			}
			else if(terminatedCode == NO_COMMAND_RECEIVED_TIMEOUT) 
			{
				if(listener != null)
				{
					listener.kioskWifiServerTerminatedWithError();
				}
				previousWifiTerminationStatus = PreviousWifiTerminationStatus.ERROR;
			}
			else if(terminatedCode == ABNORMAL_TERMINATION) 
			{
				if(listener != null)
				{
					listener.kioskWifiServerTerminatedWithError();
				}
				previousWifiTerminationStatus = PreviousWifiTerminationStatus.ERROR;
			}
			else {
				
				// Any other nonzero code is reported as an error.
				if(listener != null)
				{
					listener.kioskWifiServerTerminatedWithError();
				}
				previousWifiTerminationStatus = PreviousWifiTerminationStatus.ERROR;
			}
		}
		
		Log.d(TAG, "Finished Command Processing Thread");

		try
		{
			// Unregistering can throw; the error is only logged so the file logger still closes.
			mContext.unregisterReceiver(batteryReceiver);
		}
		catch(Exception e)
		{
            Log.e(TAG, "unregister battery receiver error", e);
		}
		
		Log.closeFileLogger();
	}

	/**
	 * Performs one GET of /Phone/RequestCommand with a fresh client and 2-second limits, and
	 * returns the body parsed as JSON with the Kiosk-GUID header added as GUID, or null; a 401
	 * also ends the session.
	 */
	private JSONObject getKioskCommand(Boolean ipAddressValid) {

		String result = "";

		// Prepare a request object
		HttpGet httpGet = new HttpGet("http://"+wifiName+":" + port + "/Phone/RequestCommand" );
				
		HttpResponse response = null;

		// Execute the request
		InputStream is = null;

		HttpEntity entity = null;

		JSONObject jsonObject = null;

		DefaultHttpClient myDefaultHttpClient = null;
		
		try
		{
			 
			//set the timeouts for the HttpGet objects
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 2000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 2000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			ConnManagerParams.setTimeout(httpParameters, timeoutSocket);

			// A new client for each poll, shut down before returning, so polling never uses the
			// connections of the shared reply client.
			myDefaultHttpClient = new DefaultHttpClient(httpParameters);
			response = myDefaultHttpClient.execute(httpGet, localContext);

			if(response != null)
			{
				// Retrieve a stream from the response object
				entity = response.getEntity();
				is = entity.getContent();
			}

		}
		catch (ClientProtocolException cpe)
		{
			Log.e(TAG, "caught ClientProtocolException in getKioskCommand()", cpe);
		}
		catch (IOException ie)
		{
			// IOException - timeout happened, so try the next IP address in the list.
			Log.e(TAG, "caught IOException in getKioskCommand(): " + ie.getMessage());
			// Address rotation happens only before the first valid command: each I/O failure moves
			// wifiName to the iterator's next address, and when the list is used up the iterator
			// restarts at the first entry.
			if (!ipAddressValid)
			{
				if(wifiNameListIterator.hasNext())
				{
					wifiName = wifiNameListIterator.next(); 
				}
				else
				{
					wifiNameListIterator = wifiNameList.iterator();
					wifiName = wifiNameList.get(0);
				}

				Log.i(TAG,"Changed wifiName to " + wifiName);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "caught unexpected Exception in getKioskCommand()", e);
		}


		// response stays null when execute itself threw, so nothing is parsed.
		if(response == null)
		{
			Log.e(TAG, "getKioskCommand() response == null");
		}
		else
		{
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK)
			{
				Log.i(TAG, "getKioskCommand() Status Code == 200");
				try
				{
					// Reads the body as UTF-8 line by line and rejoins the lines with newline
					// characters, leaving a trailing newline that JSONObject accepts.
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							is, "UTF8"), 8);

					StringBuilder sb = new StringBuilder();

					String line = null;

					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					is.close();

					result = sb.toString();	
					if ( entity != null )
					{
						entity.consumeContent();
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error parsing data " + ex.toString());
				}

				try
				{
					// An empty body returns null early; the client is shut down here because this
					// return skips the shutdown at the end.
					if( result == "")
					{
						if ( entity != null )
						{
							entity.consumeContent();
						}
						myDefaultHttpClient.getConnectionManager().shutdown();
						return null;
					}
					jsonObject = new JSONObject(result);

					// The header value overwrites any GUID field already in the body, since put
					// replaces an existing key.
					Header[] head = response.getHeaders("Kiosk-GUID");
					if(head.length > 0)
					{
						jsonObject.put("GUID",head[0].getValue());
					}
					else
					{
						Log.d(TAG, "No Kiosk-GUID in header");
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Error parsing data " + e.toString());
				} catch (Exception e) {
					Log.e(TAG, "Error get response data ", e);
				}
				// Cleared because the body was already consumed above, so the cleanup below skips
				// it.
				entity = null;
			}
			else if(statusCode == HttpStatus.SC_BAD_REQUEST) 
			{
				Log.w(TAG, "getKioskCommand() 400: Bad Request");
			}
			else if(statusCode == HttpStatus.SC_UNAUTHORIZED) 
			{
				Log.w(TAG, "getKioskCommand() 401: UnAuthorized");
				// A 401 ends the session; run() reports it as unauthorized.
				terminatedCode = UNAUTHORIZED_TERMINATION;
				mTerminated = true;
			}
			else if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) 
			{
				Log.w(TAG, "getKioskCommand() 500: Internal Error");
			}
			else {
				Log.w(TAG, "Unexpected getKioskCommand() response Status Code=="+
						response.getStatusLine().getStatusCode());
			}
			// Releases the body of any non-200 response before the client is shut down.
			if ( entity != null ){
				try {
					entity.consumeContent();
				} catch (Exception e) {
					Log.e(TAG, "Fail to consumer response data", e);
				}
			}
		}
		// Each poll has its own client; shutting it down closes its connection.
		if (myDefaultHttpClient != null)
		{
			myDefaultHttpClient.getConnectionManager().shutdown();
		}
		return jsonObject;
	}
	
	/**
	 * Appends one <photo> element for the cursor's current row: a content URI built from the row
	 * id, the escaped display name, the full-size dimensions, and two resource entries that both
	 * point at that URI.
	 */
	private void appendPhotoMetaDataXML(Cursor cur, StringBuilder metadataXML, 
                                         int idIndex, int titleIndex, int sizeIndex,
                                         int typeIndex, int filePathIndex)
	{
	    int id = 0;
            // If the id column cannot be read, id stays 0 and the photo is listed under the URI
            // ending in 0.
            try {
                id = cur.getInt(idIndex);
            } catch (Exception e) {
                Log.w(TAG, "Fail to get photo index", e);
            }
		Uri uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));

		int fullResWidth = 0;
		int fullResHeight = 0;
		if (uri != null)
		{
		    // Times the dimension lookup for the log only.
		    final long start = SystemClock.elapsedRealtime();
                    String fileUrl = cur.getString(filePathIndex);
                    try {

                        // EXIF width and length are read from the file path in the DATA column;
                        // missing tags yield 0, which triggers the fallback below.
                        ExifInterface exif = new ExifInterface(fileUrl);
                        if (exif != null) {
                            fullResWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                            fullResHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                        }

                    } catch (Exception fnfe) {
                        Log.e(TAG, "****** Fail to load ExifInterface for image", fnfe);
                    }

                    // Fallback: decode only the bounds from the content stream, which reads the
                    // image header without allocating pixels.
                    if (fullResWidth == 0 || fullResHeight == 0) {
                        Log.w(TAG, "****** cannot get resolution value from Exif, resolve stream directly!");
                        ContentResolver cr = mContext.getContentResolver();
                        try {
                            InputStream is = cr.openInputStream(uri);
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, opt);
                            is.close();
                            fullResWidth = opt.outWidth;
                            fullResHeight = opt.outHeight;
                        } catch (Exception fnfe) {
                            Log.e(TAG, "****** Fail to get bounds from BitmapFactory for image", fnfe);
                        }

                    }
		    long finish = SystemClock.elapsedRealtime();
		    Log.i(TAG, "Time = " + (finish - start) + " mS to get full resolution width = " + fullResWidth + " and heights = " + fullResHeight);
		}
		// Defaults used when both lookups failed: 3264 wide and 2448 high.
		if(fullResWidth == 0){
		    fullResWidth = 3264;
		}
		if(fullResHeight == 0) {
		    fullResHeight = 2448;
		}

		metadataXML.append("<photo><id>");

		// The id and url are the same content URI string, which GetThumbnailImage and
		// GetFullResolutionImage later send back as RequestedImage.
		metadataXML.append(uri.toString());
		metadataXML.append("</id><title>");
		String title = "";
		try {
		    title = cur.getString(titleIndex);
		} catch (Exception e) {
		    Log.w(TAG, "****** Fail to get photo title", e);
		}

		// Display names may contain markup characters, so they are escaped; size and MIME type
		// come from the media store and are appended as they are.
		title = escapeXML(title);
		metadataXML.append(title);
		metadataXML.append("</title><original_width>");
		metadataXML.append(fullResWidth);
		metadataXML.append("</original_width><original_height>");
		metadataXML.append(fullResHeight);
		metadataXML.append("</original_height><resource><width>");
		metadataXML.append(fullResWidth);
		metadataXML.append("</width><height>");
		metadataXML.append(fullResHeight);
		metadataXML.append("</height><size>");
		
		String size ="";
		try {
		    size = cur.getString(sizeIndex);
		} catch(Exception e) {
		    Log.e(TAG, "****** Fail to get photo size", e);
		}
		
		metadataXML.append(size);
		metadataXML.append("</size><mime_type>");
		
		String mimeType = "";
		try {
		    mimeType = cur.getString(typeIndex);
		} catch(Exception e) {
		    Log.e(TAG, "****** Fail to get photo type", e);
		}
           
		metadataXML.append(mimeType);
		metadataXML.append("</mime_type><url>");

		metadataXML.append(uri.toString());

		// The second resource states a fixed 240 by 180 size but reuses the original byte size,
		// MIME type and URL.
		metadataXML.append("</url></resource><resource><width>240</width><height>180</height><size>");

		metadataXML.append(size);
		metadataXML.append("</size><mime_type>");

		metadataXML.append(mimeType);
		metadataXML.append("</mime_type><url>");

		metadataXML.append(uri.toString());

		metadataXML.append("</url></resource></photo>");

				

	}

	/**
	 * Builds the <photos> XML for one media-store bucket, ordered by image id, with total_photos
	 * equal to the number of rows appended.
	 */
	private String getPhotosMetaData(String albumIdentifier)
	{
		// The bucket id is bound as a selection argument through the ? placeholder rather than
		// pasted into the SQL text.
		String photoSelector = MediaStore.Images.Media.BUCKET_ID + " = ? AND (" + imageSelector + ")";
		String[] projection =
		{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };
		Cursor imagecursor = null;

		StringBuilder photosMetaDataBody = new StringBuilder();
		try {
		    imagecursor = mContext.getContentResolver().query(
		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
		            photoSelector, new String[] { albumIdentifier }, MediaStore.Images.Media._ID);
		    
		        // A null cursor or no rows produce a document with total_photos 0.
		        if (imagecursor != null && imagecursor.moveToFirst())
		        {

		            int idIndex = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
		            int typeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
		            int sizeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE);
		            int titleIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

		            int fileUrlIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

		            photosMetaDataBody.append("<?xml version=\"1.0\" ?><photos><total_photos>");
		            photosMetaDataBody.append(imagecursor.getCount());
		            photosMetaDataBody.append("</total_photos>");

		            do
		            {
		                appendPhotoMetaDataXML(imagecursor, photosMetaDataBody, idIndex, titleIndex, sizeIndex,
		                                       typeIndex, fileUrlIndex);

		            }while(imagecursor.moveToNext());
		                
		        }
		        else
		        {
		            Log.e(TAG, "imagecursor == null");
		            photosMetaDataBody.append("<?xml version=\"1.0\" ?><photos><total_photos>0</total_photos>");
		        }
		        photosMetaDataBody.append("</photos>");
		    
		}catch(Exception e)
		{
		    Log.w(TAG, "Exception found while get photos from albums:" + albumIdentifier, e);
		}
		finally {
		    // Closed in finally so an exception from any row still releases the cursor.
		    if (imagecursor != null)
		        imagecursor.close();
		}
		return photosMetaDataBody.toString();

	}


	/**
	 * Turns a date-album id from enumerateAlbumsByDate into a DATE_TAKEN range and returns the
	 * matching photos as XML; an unrecognised id returns an empty photo list.
	 */
	private String getPhotosMetaDataByDate(String dateIdentifiler)
	{
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar nm = new GregorianCalendar();
		String photoSelector = null;
		// Every range is measured from the time of this request, so a numeric id names the same
		// month only while the calendar month has not changed since the album list was sent.
		gc.setTime(Calendar.getInstance().getTime());

		if(dateIdentifiler.equals(laterImagesIdString)) // Later Images Other Photos is id "laterImages"
		{
			// Using gc's year and month will result in all of later to be in "next month

			gc.add(Calendar.MONTH,1);
			// With gc moved one month ahead, day 1 at 00:00:00 is the start of next month;
			// everything from there on belongs to laterImages.
			gc.set(Calendar.DATE, 1);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);

			photoSelector = MediaStore.Images.Media.DATE_TAKEN + " >= " 
					+  Long.toString(gc.getTime().getTime())
					+ " AND (" + imageSelector + ")";
		}
		else if(dateIdentifiler.equals(olderImagesIdString)) //  Oldest Photos is id "olderImages"
		{
			// Older photos is 23 months or more
			// If it has been 24 months, then included in monthly anyway
			gc.add(Calendar.MONTH,-(mMaximumNumberOfMonthsAgo -1));
			// After moving back 23 months, the first of that month at midnight is the bound; older
			// photos fall strictly before it, where the monthly album for offset -23 begins.
			gc.set(Calendar.DATE, 1);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);

			photoSelector = MediaStore.Images.Media.DATE_TAKEN + " < " 
					+  Long.toString(gc.getTime().getTime())
					+ " AND (" + imageSelector + ")";
		}
		else
		{

			// Sentinel left in place when parsing fails; the range is then skipped and an empty
			// list returned, and an id of exactly 2345 is handled the same way.
			int targetMonthID = 2345;

			try {
				targetMonthID = Integer.parseInt(dateIdentifiler);
			} catch (NumberFormatException e) {
                Log.w(TAG, "Fail to parse album date ID:" + dateIdentifiler, e);
			}
	
			if (targetMonthID != 2345)
			{
				// Example: id -1 moves back one month, so the range runs from the first of last
				// month at midnight up to, but not including, the first of this month.
				gc.add(Calendar.MONTH,targetMonthID);
				gc.set(Calendar.DATE, 1);
				gc.set(Calendar.HOUR_OF_DAY, 0);
				gc.set(Calendar.MINUTE, 0);
				gc.set(Calendar.SECOND, 0);
	
        		nm.setTime(gc.getTime());
        		nm.add(Calendar.MONTH, 1);
	
				photoSelector = MediaStore.Images.Media.DATE_TAKEN + " >= " 
						+  Long.toString(gc.getTime().getTime())
						+  " AND " + MediaStore.Images.Media.DATE_TAKEN + " < " 
		        		+  Long.toString(nm.getTime().getTime())
						+ " AND (" + imageSelector + ")";
			}
		}

		StringBuilder photosMetaDataBody = new StringBuilder();

		if(photoSelector != null)
		{
			String[] projection =
			{
	                MediaStore.Images.Media._ID,
	                MediaStore.Images.Media.MIME_TYPE,
	                MediaStore.Images.Media.SIZE,
	                MediaStore.Images.Media.DISPLAY_NAME,
	                MediaStore.Images.Media.DATA
	        };
			Cursor imagecursor = null;
			try {
			    imagecursor = mContext.getContentResolver().query(
			        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
			        photoSelector, null, MediaStore.Images.Media._ID);
		
			// Unlike getPhotosMetaData, the closing </photos> is appended inside each branch here.
			if (imagecursor != null && imagecursor.moveToFirst())
			{
	
				int idIndex = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
				int typeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				int sizeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				int titleIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

				int fileUrlIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
	
				photosMetaDataBody.append("<?xml version=\"1.0\" ?><photos><total_photos>");

				photosMetaDataBody.append(imagecursor.getCount());
				photosMetaDataBody.append("</total_photos>");

				do
				{
	                appendPhotoMetaDataXML(imagecursor, photosMetaDataBody, idIndex, titleIndex, sizeIndex,
	                                       typeIndex, fileUrlIndex);
				}while(imagecursor.moveToNext());
	
				photosMetaDataBody.append("</photos>");
				
				imagecursor.close();
			}
			else
			{
				Log.w(TAG, "monthCursor == null while query date:" + dateIdentifiler);
				photosMetaDataBody.append("<?xml version=\"1.0\" ?><photos><total_photos>0</total_photos></photos>");
			}
			}catch(Exception e)
			{
			    Log.w(TAG, "Exception found while get photos from albums:" + dateIdentifiler, e);
			}
			finally {
			    if (imagecursor != null)
                                imagecursor.close();
			}
		}
		else
		{
			// A null selector, from an unparsable id, still yields a complete empty list.
			photosMetaDataBody.append("<?xml version=\"1.0\" ?><photos><total_photos>0</total_photos></photos>");
		}
		
		return photosMetaDataBody.toString();

	}
    
	/**
	 * Escapes the five XML special characters and writes every non-ASCII character as a decimal
	 * character reference, so the result is pure ASCII; null or empty input returns an empty
	 * string.
	 */
	private String escapeXML(String str)
	{
		
		if(str== null || str.length() ==0)
		{
			return "";
		}
		
		// Capacity of twice the input length avoids most regrowth, though replacements can be
		// longer.
		final StringBuffer buf = new StringBuffer(str.length() * 2);
		int i = 0;
		for (; i < str.length(); i++) {
			final char ch = str.charAt(i);
			switch (ch) {
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				case '\"':
					buf.append("&quot;");
					break;
				case '\'':
					buf.append("&apos;");
					break;
				default:
					// Example: é, code 233, becomes &#233;, and U+1F600 becomes &#128512; with i
					// moved past its second UTF-16 unit.
					if (ch > 0x7F) {
						// A character outside the basic plane is one reference, not two halves.
						int codePoint = str.codePointAt(i);
						buf.append("&#");
						buf.append(codePoint);
						buf.append(';');
						i += Character.charCount(codePoint) - 1;
					} else {
						buf.append(ch);
					}
			}
		}
		return buf.toString();
		
	}


    /**
     * Counts images per media-store bucket in one pass and appends an <album> element for each,
     * returning how many it appended; images in directories whose path contains /cache are left
     * out.
     */
    private int enumerateAlbums(StringBuilder albumMetadata)
    {
        String [] proj={MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
        Cursor cur = null;
        int totalAlbums = 0;
        
        try
        {
            String selector = imageSelector;

            // Sorted by newest id first, so the LinkedHashMap below orders albums by their most
            // recent image.
            cur =  mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                                       proj,
                                                       selector,
                                                       null,
                                                       MediaStore.Images.Media._ID + " desc" );
            if(cur == null)
            {
                Log.e(TAG, "query image from database == null");

            }
            else if(cur.getCount() > 0)
            {
            	cur.moveToFirst();
            	
                LinkedHashMap<String,String> albums =
                    new LinkedHashMap<String, String>();

                HashMap<String, Integer> imgCount = new HashMap<String, Integer>();

                int idIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int nameIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);

                do
                {
                    String bucketId = cur.getString(idIndex);
        
                    String albumName = "";
                    String data = cur.getString(dataIndex);
                    // continue inside a do-while still evaluates moveToNext, so skipped rows do
                    // not stall the loop.
                    if(isCacheDir(data))
                    {
                        continue;
                    }
                    
                    // The first row of a bucket records its display name and a count of 1; later
                    // rows only raise the count.
                    if(albums.containsKey(bucketId) )
                    {
                    	
                        Integer numNow = imgCount.get(bucketId);
                        Integer increaseCount = numNow + 1;
                        imgCount.put(bucketId,increaseCount);
                    }
                    else
                    {
                    	albumName = cur.getString(nameIndex);
                        albums.put(bucketId, albumName);
                        
                        imgCount.put(bucketId,1);
                    }
                }while(cur.moveToNext());

                // Keys come back in insertion order, so the output follows the newest-first order
                // above.
                Object [] allAlbumIds = albums.keySet().toArray();

                for(int i = 0; i < allAlbumIds.length; i++)
                {
                    String curAlbumId = (String)allAlbumIds[i];
                    String curAlbumName = albums.get(curAlbumId);
                    // Bucket display names may hold markup characters, so they are escaped before
                    // being appended.
                    String escapedAlbumName = escapeXML(curAlbumName); 
                    
                    Integer curAlbumContains = imgCount.get(curAlbumId);
                    Log.d(TAG,"Album [id:"+ curAlbumId+" name:" + curAlbumName + "] images:" + curAlbumContains + "(escaped name:" + escapedAlbumName + ")");

                    if(curAlbumContains > 0)
                    {
                        albumMetadata.append("<album><id>");
                        albumMetadata.append(curAlbumId);
                        albumMetadata.append("</id><title>");
                        albumMetadata.append(escapedAlbumName);
                        albumMetadata.append("</title><number_of_photos>");
                        albumMetadata.append(curAlbumContains.toString());
                        albumMetadata.append("</number_of_photos></album>");
                        totalAlbums++;
                    }
                    else
                    {
                        Log.i(TAG,"Skip this alubm as it contains no photo!");
                    }
                }
            }
            else
            {
                Log.d(TAG,"No images found in photo library!");
            }

        }
        catch(Exception e)
        {
            // On an exception the count of albums appended so far is returned, so the caller's
            // total still matches the albums in the builder.
            Log.w(TAG, "Exception found while get photo library albums!", e);
        }
        finally
        {
            if(cur != null)
                cur.close();
        }

        return totalAlbums;
    }

    /**
     * Runs 26 month-range queries, from next month onward down to everything older than 23 months
     * back, and appends one <album> with its count per non-empty range; ids are laterImages, the
     * month offset as a number, or olderImages.
     */
    private int enumerateAlbumsByDate(StringBuilder albumMetadata)
    {
    	// Only the row count is used, so the projection is kept small.
    	String [] proj={MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
    	int totalAlbums =0;
    	int totalImages = 0;

    	long startTime = System.currentTimeMillis();

    	GregorianCalendar gc = new GregorianCalendar();
    	GregorianCalendar nm = new GregorianCalendar();

    	for( int i = 1;  i >= -mMaximumNumberOfMonthsAgo; i--)
    	{
    		// Each pass restarts from the current time, so month additions never build on earlier
    		// passes.
    		gc.setTime(Calendar.getInstance().getTime());
    		gc.add(Calendar.MONTH,i);
    		gc.set(Calendar.DATE, 1);
    		gc.set(Calendar.HOUR_OF_DAY, 0);
    		gc.set(Calendar.MINUTE, 0);
    		gc.set(Calendar.SECOND, 0);

    		// nm is the exclusive end of the range: the first of the following month.
    		nm.setTime(gc.getTime());
    		nm.add(Calendar.MONTH, 1);

    		long adjTime = gc.getTime().getTime();

    		String selector;
    		// i = 1 is an open-ended range from next month's first day, holding photos with future
    		// dates.
    		if(i==1)
    		{
    			selector = MediaStore.Images.Media.DATE_TAKEN + " >= " 
    					+  Long.toString(adjTime)
    					+ " AND (" + imageSelector + ")";

    		}
    		else if (i == -mMaximumNumberOfMonthsAgo)
    		{
    			// For i = -24, gc is 24 months back, so nm is the first of the month 23 months
    			// back and everything before it is counted.
    			selector = MediaStore.Images.Media.DATE_TAKEN + "<" 
    					+ Long.toString(nm.getTime().getTime())
    					+ " AND (" + imageSelector + ")";
    		}
    		else
    		{
    			selector = MediaStore.Images.Media.DATE_TAKEN + " >= " 
    					+  Long.toString(adjTime)
    					+  " AND " + MediaStore.Images.Media.DATE_TAKEN + " < " 
    					+  Long.toString(nm.getTime().getTime())
    					+ " AND (" + imageSelector + ")";
    		}

    		Cursor monthCursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    				proj,
    				selector,
    				null,
    				MediaStore.Images.Media._ID );

    		String albumName;
    		if(i== 1)
    		{
    			albumName = otherPhotos; // return other bucket ID = "laterImages"
    		}
    		else if (i==-mMaximumNumberOfMonthsAgo)
    		{
    			albumName = earlierPhotos; // return monthly bucket ID = "olderImages"
    		}
    		else
    		{
			    // The title is the full month name and four-digit year of the month gc points at,
			    // for example the month two months ago when i is -2.
			    CharSequence dateAsText = DateFormat.format("MMMM yyyy", gc.getTime());
			    albumName= dateAsText.toString(); 
    		}

    		if(monthCursor == null)
    		{
    			Log.w(TAG, "monthCursor == null while query date:" + albumName);
    		}
    		else
    		{
    			int count4Month = monthCursor.getCount();
    			if(count4Month > 0)
    			{
    				totalAlbums++;
    				totalImages+=count4Month;
    				albumMetadata.append("<album><id>");
    				if(i==1)
    				{
    					albumMetadata.append(laterImagesIdString); // monthly bucket ID = "laterImages"
    				}
    				else if(i== -mMaximumNumberOfMonthsAgo)
    				{
    				    albumMetadata.append(olderImagesIdString); // monthly bucket ID = "olderImages"
    				}
    				else
    				{
        				// Numeric offset such as 0 for this month or -5 for five months ago;
        				// getPhotosMetaDataByDate parses it back.
        				albumMetadata.append(i);
    				}
    				albumMetadata.append("</id><title>");
    				albumMetadata.append(albumName);
    				albumMetadata.append("</title><number_of_photos>");
    				albumMetadata.append(count4Month);
    				albumMetadata.append("</number_of_photos></album>");

    				Log.d(TAG,""+count4Month+ " images during "+ albumName );
    			}
    			else
    			{
    				Log.d(TAG,"No images during "+ albumName );
    			}
    			// Each month's cursor is closed inside the loop; this method has no catch, so a
    			// query that throws propagates up to run().
    			monthCursor.close();
    		}
    	}

    	Log.i(TAG,"Total Images = " + totalImages );          

    	long stopTime = System.currentTimeMillis();
    	Log.i(TAG,"Albums sort by date enumerated in " + (stopTime - startTime) + " mS" );

    	return totalAlbums;
    }

	/**
	 * Queries each tagged URI on its own and appends a <photo> for each one that resolves to a
	 * row; total_photos is inserted at the front afterwards because the valid count is only known
	 * at the end.
	 */
	private String getTaggedSetMetadata() 
	{
		Log.d(TAG, "Entered getTaggedSetMetadata()");
		StringBuilder taggedSetMetadata = new StringBuilder();

		// With no tagged URIs the result is an empty string, not an empty <photos> document.
		if(taggedPhotos != null && taggedPhotos.size() > 0)
		{
			
			String []projection = 
				{
	                MediaStore.Images.Media._ID,
	                MediaStore.Images.Media.MIME_TYPE,
	                MediaStore.Images.Media.SIZE,
	                MediaStore.Images.Media.DISPLAY_NAME,
	                MediaStore.Images.Media.DATA
				};
			Cursor imagecursor = null;
			int validPhotos = 0;

			for(String uriString : taggedPhotos)
			{
				// A URI that returns no cursor or no row is logged and skipped, and does not count
				// toward total_photos.
				imagecursor = mContext.getContentResolver().query(Uri.parse(uriString), 
					                                                    projection,
					                                                    null,
					                                                    null,
					                                                    MediaStore.Images.Media._ID);

				if(imagecursor != null && imagecursor.getCount() > 0 && imagecursor.moveToFirst())
				{
					validPhotos++;
					int idIndex = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
					int typeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
			        int sizeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE);
			        int titleIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

					int fileUrlIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

					appendPhotoMetaDataXML(imagecursor, taggedSetMetadata, idIndex, titleIndex, sizeIndex, typeIndex, fileUrlIndex);
					imagecursor.close();
				}
				else
				{
					Log.e(TAG, "not a vaild photo uri:" + uriString);
					if (imagecursor != null)
					{
						imagecursor.close();
					}
				}
			}
				
			taggedSetMetadata.insert(0, "<?xml version=\"1.0\" ?><photos><total_photos>" + validPhotos + "</total_photos>");
			taggedSetMetadata.append("</photos>");
		}
		else
		{
			Log.e(TAG, "taggedSetURIs == null");
		}

		return taggedSetMetadata.toString();
	}

	/**
	 * Sends a prepared POST on the shared 10-second client, discards the response body, and ends
	 * the session on 401; every other status and any exception is only logged.
	 */
	private void processKioskCommand(HttpPost httpPost) 
	{
		HttpResponse response;
		try
		{
			response = httpClient.execute(httpPost, localContext);
			if(response != null)
			{
				int statusCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				// Consuming the body frees the connection for the next POST on the same client.
				entity.consumeContent();
				
				switch(statusCode)
				{
				case HttpStatus.SC_OK:
					Log.i(TAG, "200: Success");
					break;
		
				case HttpStatus.SC_UNAUTHORIZED:
					Log.i(TAG, "401: Unauthorized");
					terminatedCode = UNAUTHORIZED_TERMINATION;
					mTerminated = true;
					break;
		
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					Log.w(TAG, "500: Internal Error");
					break;
		
				default:
					Log.w(TAG, "Unexpected Error " + statusCode);
					break;
					
				}
			}
		} catch (Exception e) {
            Log.e(TAG, "****** Fail to execute kiosk command", e);
		}
	}

	/**
	 * send status info
	 * @param GUID
	 */
	private void sendStatus(String GUID)
	{
		// The status reply carries only the battery level, for example
		// <battery_level>85</battery_level> inside <status>.
		HttpPost httpPost = new HttpPost("http://"+ wifiName + ":" + port + "/Phone/Status");
		
		httpPost.setHeader("Content-Type", "text/xml");
		httpPost.setHeader("Kiosk-GUID", GUID);
		
		StringBuffer status = new StringBuffer("<?xml version=\"1.0\"?><status>");
		status.append("<battery_level>");
		status.append(batteryLevel);
		status.append("</battery_level>");
		status.append("</status>");
		Log.i(TAG, "***sendStatus() content:" +status.toString() );
		
        // If encoding fails the POST is still sent, without a body.
        try {
            StringEntity body = new StringEntity(status.toString(), "UTF-8");
            body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "text/xml"));
            httpPost.setEntity(body);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "***sendStatus()*** Fail to encode request", e);
        }
		processKioskCommand(httpPost);

	}
	
	/**
	 * send photos meta data of an album include tagged set
	 * @param GUID
	 * @param albumIdentifier
	 */
	private void sendPhotosMetadata(String GUID, String albumIdentifier)
	{
		// The tagged-set id takes precedence over sortByDate; any other id is read as a month id
		// or a bucket id according to sortByDate, matching what sendAlbumsMetaData sent.
		HttpPost httpPost = new HttpPost("http://"+wifiName + ":" + port + "/Phone/Photos");

		httpPost.setHeader("Content-Type", "text/xml");
		httpPost.setHeader("Kiosk-GUID", GUID);
        try {

            StringEntity body;
            
            if(!albumIdentifier.equals(mTaggedSetAlbumID))
            {
                if(sortByDate)
                    body = new StringEntity(getPhotosMetaDataByDate(albumIdentifier), "UTF-8");
                else
                    body = new StringEntity(getPhotosMetaData(albumIdentifier), "UTF-8");
            }
            else
            {
                body = new StringEntity(getTaggedSetMetadata(), "UTF-8");
            }
            body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "text/xml"));
            httpPost.setEntity(body);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "***sendPhotosMetadata()*** Fail to encode request", e);
        }

		processKioskCommand(httpPost);
	}

	
	/**
	 * send thumbnail image
	 * @param GUID
	 * @param requestedImage
	 */
	private void sendThumbnailImage(String GUID, String requestedImage)
	{

		// The path is resolved up front only when logging is on; the PNG branch resolves it on
		// demand otherwise.
		String filePath = null;
	      if(Log.logEnabled) {
			  filePath = getRealPathFromURI( Uri.parse(requestedImage));  
			  Log.i(TAG, "[sendThumbnailImage] Imageimage uri : " + requestedImage);
			  Log.i(TAG, "[sendThumbnailImage] image path : " + filePath);
	      }
		  
		Bitmap bitmap = null;
		
	     // PNG files are scaled and flattened here; JPEGs, and PNGs that fail to decode, fall
	     // through to the media-store thumbnail.
	     if(showPng){
	    	try{
	    	if (filePath == null){
		  			filePath = getRealPathFromURI( Uri.parse(requestedImage));  
	    	}
				
	    	// isPngFile returns false for a null path, which getRealPathFromURI returns for a URI
	    	// that is not a plain image URI.
	    	if(isPngFile(filePath)){
	    		BitmapFactory.Options opts = new BitmapFactory.Options();
	    		opts.inJustDecodeBounds = true;
	 		   	BitmapFactory.decodeFile(filePath, opts);
	 		    // The sample size comes from the longer side: a 1600 by 1200 PNG gives 1600/400 =
	 		    // 4 and decodes to about 400 by 300, while images under 400 pixels give 0, which
	 		    // the decoder treats as 1.
	 		    if(opts.outHeight > opts.outWidth){
	 		    	opts.inSampleSize = opts.outHeight/400;
	 		    }else{
	 		    	opts.inSampleSize = opts.outWidth/400;
	 		    }
	 		    opts.inJustDecodeBounds = false;
	 		    Bitmap tempBitmap = BitmapFactory.decodeFile(filePath, opts);
	 		    // Drawing onto an opaque white canvas turns transparent pixels white before JPEG
	 		    // compression, which has no alpha channel.
	 		    bitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	 		    Canvas canvas = new Canvas(bitmap);
	 		    canvas.drawColor(Color.WHITE);
	 		    canvas.drawBitmap(tempBitmap, 0, 0, null);
	 		    // The source bitmap is recycled at once since only the flattened copy is sent.
	 		    tempBitmap.recycle();
	    	}
	    	}catch(Exception e){
	    		Log.e(TAG, "RSS png convert error", e);
	    	}
	     }
		
		
	     if(bitmap == null) {
			// The media id is the text after the last slash; a non-numeric tail throws
			// NumberFormatException, which reaches run() and ends the session as abnormal.
			int originalImageId = Integer.parseInt(requestedImage.substring(requestedImage.lastIndexOf("/")+1, requestedImage.length()));
			
			ContentResolver cr = mContext.getContentResolver();
			
			// A null thumbnail leads to the no-data reply below.
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, originalImageId , 
					Images.Thumbnails.MINI_KIND, null); 
		}
		HttpPost httpPost = new HttpPost("http://"+wifiName + ":" + port + "/Phone/Thumbnail");
		

        httpPost.setHeader("Content-Type", "image/jpeg");
        httpPost.setHeader("Kiosk-GUID", GUID);

        
		if(bitmap != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// JPEG at quality 85; if compression fails the POST is still sent, just without a
			// body.
			Boolean compressed =  bitmap.compress(CompressFormat.JPEG, 85, bos);
			if(compressed)
			{

				byte[] data = bos.toByteArray();
				ByteArrayEntity entity;

				entity = new ByteArrayEntity(data);
				httpPost.setEntity(entity);


			}
			else
			{
				Log.e(TAG, "sendThumbnailImage() bitmap did not compress successfully");
			}

			// A dedicated client per upload, closed by the worker in finally, so an upload left
			// running past the wait does not hold the shared reply client.
			final AndroidHttpClient myAndroidHttpClient = AndroidHttpClient.newInstance("KioskWifiServer");

			final HttpPost postConn = httpPost;
	    	Thread t = new Thread(new Runnable(){

			@Override
			public void run()
			{
				try {
					
					Log.i(TAG, "sendThumbnailImage() before myAndroidHttpClient.execute()");
					// Runs on the worker thread; a 401 here sets mTerminated, which the loop sees
					// once the current command returns.
					HttpResponse response = myAndroidHttpClient.execute(postConn,localContext);
					Log.i(TAG, "sendThumbnailImage() after myAndroidHttpClient.execute()");
					
					// Stays 0 when no response object comes back, which is logged as an unexpected
					// error.
					int statusCode = 0;
				    if(response != null)
				    {
					    statusCode = response.getStatusLine().getStatusCode();
					    HttpEntity entity = response.getEntity();
					    entity.consumeContent();

				    }
							
				    switch(statusCode)
				    {
					    case HttpStatus.SC_OK:
					    	Log.i(TAG, "200: Success");
					    	break;
									
					    case HttpStatus.SC_UNAUTHORIZED:
						    Log.i(TAG, "401: Unauthorized");
						    terminatedCode = UNAUTHORIZED_TERMINATION;
						    mTerminated = true;
						    break;
			
					    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					    	Log.e(TAG, "500: Internal Error");
					    	break;
			
					    default:
					    	Log.e(TAG, "Unexpected Error " + statusCode);
						    break;
					}
							
				} catch (ClientProtocolException cpe) {
					Log.w(TAG, "***sendThumbnailImage()*** Fail!", cpe);

				} catch (IOException ie) {
					Log.w(TAG, "***sendThumbnailImage()*** Fail!!", ie);
				}
				catch (Exception e) {
					Log.w(TAG, "***sendThumbnailImage()*** Fail!!!", e);
				}
				finally {
					myAndroidHttpClient.close();
				}
			}
		}, requestedImage);
		
		// The worker thread is named after the requested URI, which the timeout log prints.
		t.start();
		int secondsAllowedToSendThumbnail = 10;
   	    long transmissionTimeout = secondsAllowedToSendThumbnail * 1000L;
		try {
			// Waits up to 10 seconds; if the worker is still running, a no-data reply goes to the
			// Thumbnail endpoint while the worker keeps going on its own.
			t.join(transmissionTimeout,0);

			if ( t.isAlive() )
			{
				Log.e(TAG, "Thread sending the thumbnail image for " + t.getName() + " was still running after " + transmissionTimeout + " milliseconds" );
				String lastError = "Time out("+ transmissionTimeout + " milliseconds) for send thumbnail image";
				sendNoDataImage(GUID , true,  lastError);// This was a thumbnail image request
			}
		}
		catch (InterruptedException e)
		{
		}
		}
		else
		{
			Log.e(TAG, "sendThumbnailImage() bitmap==null");
			// No bitmap from either path, so the kiosk is told at once instead of being sent an
			// empty image.
			sendNoDataImage(GUID, true, "get thumnail bitmap failed");
		}
				
	}

	/**
	 * send full resolution image
	 * @param GUID
	 * @param requestedImage
	 */
	private void sendFullResImage(final String GUID, final String requestedImage)
	{
		// Unlike thumbnails, the file path is required: a URI that is not the images base followed
		// by digits, or that has no row, gets an immediate no-data reply.
		String filePath = getRealPathFromURI( Uri.parse(requestedImage));  

		Log.i(TAG, "[sendFullResImage] image uri : " + requestedImage);
		Log.i(TAG, "[sendFullResImage] image path : " + filePath);
		if (filePath == null) {
			sendNoDataImage(GUID, false, "image not found");
			return;
		}
		InputStream is = null;
		String errMsg = null;
		try
		{
			
			// PNG files are converted to a JPEG copy only when the converter loaded.
			if(showPng && isPngFile(filePath) ){
				String tempFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_FOLDER;
				File dir = new File(tempFolder);
				if (!dir.exists()){
					dir.mkdirs();
				}
				// Example: a source named a.png becomes kcSDK_a.png.jpg inside the temp folder.
				String desPath = tempFolder + "/kcSDK_" + filePath.substring(filePath.lastIndexOf("/")+1) + ".jpg";
				File file = new File(desPath);
				// Any earlier copy is deleted so the converter writes a fresh file.
				if(file.exists()){
					file.delete();
				}
				boolean result = rssPngToJpg(filePath, desPath);
				if(result){
					filePath = desPath;
				}
			}
			
			
			is = new FileInputStream(filePath);

			// A length of -1 marks the stream length as unknown.
			InputStreamEntity entity = new InputStreamEntity(is, -1);
			HttpPost httpPost = new HttpPost("http://"+wifiName + ":" + port + "/Phone/FullResolution");
			httpPost.setHeader("Content-Type", "image/jpeg");
			httpPost.setHeader("Kiosk-GUID", GUID);

    		// Change HttpClient timeout for send full resolution image
    		HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpConnectionParams.setTcpNoDelay(httpParameters, false);
			// Request-level parameters with 3-second connect and read limits take precedence over
			// the client's defaults for this POST.
			httpPost.setParams(httpParameters);
			
			
			try {
				// Buffering reads the whole file into memory, which gives the body a known length
				// and lets the file stream be closed in finally while the worker may still be
				// sending.
				BufferedHttpEntity myBufferedHttpEntity = new BufferedHttpEntity(entity);
				httpPost.setEntity(myBufferedHttpEntity);
			} catch (IOException e) {
                Log.w(TAG, "***sendFullResImage()*** Fail to prepare request!", e);
                errMsg = "IO EXCEPTION";

			} catch (OutOfMemoryError e)
			{
				// A file too large to buffer is reported to the kiosk as a no-data reply instead
				// of ending the loop.
				Log.w(TAG, "***sendFullResImage()*** Out of Memeory!", e);
				errMsg = "Out of memory error";
			}
			catch(Exception e)
			{
			    Log.e(TAG,"***sendFullResImage()*** "+ e.getMessage(), e);
			    errMsg = "Unknown error";
			}
			
			// Any preparation error becomes a no-data reply and no upload is attempted.
			if(errMsg != null) {
				sendNoDataImage(GUID, false, errMsg);
				return;
			}

			final AndroidHttpClient httpClient1 = AndroidHttpClient.newInstance("KioskWifiServer");

			final HttpPost postConn = httpPost;
	    	Thread t = new Thread(new Runnable(){

			@Override
			public void run()
			{
				try {
					
					Log.i(TAG, "sendFullResImage() before httpClient1.execute()");
					HttpResponse response = httpClient1.execute(postConn,localContext);
					Log.i(TAG, "sendFullResImage() after httpClient1.execute()");
					
					int statusCode = 0;
				    if(response != null)
				    {
					    statusCode = response.getStatusLine().getStatusCode();
					    HttpEntity entity = response.getEntity();
					    entity.consumeContent();
				    }
							
				    switch(statusCode)
				    {
					    case HttpStatus.SC_OK:
					    	Log.i(TAG, "200: Success");
					    	break;
									
					    case HttpStatus.SC_UNAUTHORIZED:
						    Log.i(TAG, "401: Unauthorized");
						    terminatedCode = UNAUTHORIZED_TERMINATION;
						    mTerminated = true;
						    break;
			
					    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					    	Log.e(TAG, "500: Internal Error");
					    	break;
			
					    default:
					    	Log.e(TAG, "Unexpected Error " + statusCode);
						    break;
					}
							
				} catch (ClientProtocolException cpe) {
					Log.w(TAG, "***sendFullResImage()*** fail", cpe);

				} catch (IOException ie) {
					Log.w(TAG, "***sendFullResImage()*** fail!", ie);
				}
				catch( Exception ex) {
					Log.w(TAG, "***sendFullResImage()*** fail!!", ex);
				}
				finally {
					httpClient1.close();
				}
			}
		}, requestedImage);
		
		t.start();
		
		int secondsAllowedToSendFullRes = 30;
		long transmissionTimeout = secondsAllowedToSendFullRes * 1000L;
		try {
			// Waits up to 30 seconds, three times the thumbnail limit; on overrun a no-data reply
			// goes to the FullResolution endpoint while the upload may still finish.
			t.join(transmissionTimeout,0);

			if ( t.isAlive() )
			{
				Log.e(TAG, "Thread sending the full resolution image for " + t.getName() + " was still running after " + transmissionTimeout + " milliseconds" );
				sendNoDataImage(GUID , false, "Time out(" + transmissionTimeout + " milliseconds) for send image.");// This was a full resolution image request
			}
		}
		catch (InterruptedException e)
		{
		}
		
		}
		catch (FileNotFoundException fnfe)
		{
		    // Opening the file failed after the path was resolved; on this path no reply is sent
		    // to the kiosk.
		    Log.w(TAG, "***sendFullResImage()*** file not found", fnfe);
		    return;
		}
		finally
		{
			if ( is != null )
			{
				try {
					is.close();
				} catch (Exception e) {
					Log.e(TAG, "Close InputSream error", e);
				}
			}
		}
	
	}
    
	/**
	 * Send No Data Image for (thumbnail or FullResolution)
	 * - Send Header with informatin about the load failing
	 * @param GUID
	 */
	private void sendNoDataImage (final String GUID, boolean sendThumbnail, String reason)
	{
		Log.i(TAG, "sendNoDataImage() + GUID: " + GUID + " sendThumbnail:" + sendThumbnail + " reason:" + reason);

		HttpPost httpPost ;
		// Chooses the endpoint the kiosk expects for the failed request; the POST has no body and
		// carries the reason in the NO-DATA header.
		String s = sendThumbnail ? "http://"+wifiName + ":" + port + "/Phone/Thumbnail":
			                   "http://"+wifiName + ":" + port + "/Phone/FullResolution";

		httpPost = new HttpPost(s);

		httpPost.setHeader("Content-Type", "image/jpeg");
		httpPost.setHeader("Kiosk-GUID", GUID);
		httpPost.setHeader("NO-DATA",reason);
		// Sent on the shared reply client, so a 401 here also ends the session.
		processKioskCommand(httpPost);

	}


	/**
	 * send version info 
	 * @param GUID
	 */
	private void sendVersion(String GUID) 
	{
		HttpPost httpPost = new HttpPost("http://"+wifiName + ":" + port + "/Phone/Version");
		
		httpPost.setHeader("Content-Type", "text/xml");
        httpPost.setHeader("Kiosk-GUID", GUID);

        // api_version is a fixed literal; sdk_version comes from KioskConnectService.versionName.
        StringBuffer versionContent = new StringBuffer("<?xml version=\"1.0\"?><application_information>");
        versionContent.append("<api_version>2.0.0.0</api_version><sdk_version>" );
        versionContent.append(KioskConnectService.versionName);
        versionContent.append("</sdk_version>");
        
        String appId = "";
        String appVer ="";
        // If the package lookup fails, app_id and app_version go out empty.
        try {
			PackageInfo appInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			appId = appInfo.packageName;
			appVer = appInfo.versionName;
        } catch (Exception e) { // Should never have an exception, but in case show empty... no context
        }
        versionContent.append("<app_id>");
        versionContent.append(appId);
        versionContent.append("</app_id>");
        versionContent.append("<app_version>");
        versionContent.append(appVer);
        versionContent.append("</app_version>");

        versionContent.append("<os_version>");
        versionContent.append(android.os.Build.VERSION.RELEASE);
        versionContent.append("</os_version>");
        			
		versionContent.append("<battery_level>");
		versionContent.append(batteryLevel);
		versionContent.append("</battery_level>");
        
		versionContent.append("<previous_wifi_termination_status>");
		// Reports how the previous session in this process ended, or NORMAL before any session has
		// finished.
		versionContent.append(previousWifiTerminationStatus.toString());
		versionContent.append("</previous_wifi_termination_status>");
		
		versionContent.append("<brand>");
        versionContent.append(android.os.Build.BRAND);
        versionContent.append("</brand>");

        versionContent.append("<model>");
        versionContent.append(android.os.Build.MODEL);
        versionContent.append("</model>");

        versionContent.append("</application_information>");
        
        Log.i(TAG, "***sendVersion() content:" +versionContent.toString() );
		
        try {
            StringEntity body = new StringEntity(versionContent.toString(), "UTF-8");
            body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "text/xml"));
            httpPost.setEntity(body);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "***sendVersion()*** Fail to encode request", e);
        } 

		processKioskCommand(httpPost);
	}

	/**
	 * send albums meta data (include case that share tagged set only)
	 * @param GUID
	 */
	private void sendAlbumsMetaData(String GUID)
	{

		HttpPost httpPost = new HttpPost("http://"+wifiName + ":" + port + "/Phone/Albums");
		httpPost.setHeader("Content-Type", "text/xml");
        httpPost.setHeader("Kiosk-GUID", GUID);

		// A non-empty tagged list replaces the whole library: the kiosk then sees exactly one
		// album with the tagged-set id.
		boolean isSendOnlyTagged = false;
		int numberOfAlbums = 0;

		if(taggedPhotos != null && taggedPhotos.size() > 0)
		{
			isSendOnlyTagged = true;
		}

		String enumeratedAlbums = "";

		if(isSendOnlyTagged)
		{
			Log.i(TAG, "Only sharing tagged set");
		}
		else 
		{

			StringBuilder sb = new StringBuilder();
			if(sortByDate) 
				numberOfAlbums = enumerateAlbumsByDate(sb);
			else
				numberOfAlbums = enumerateAlbums(sb);
			
			enumeratedAlbums = sb.toString();
		}

		Log.i(TAG, "Number of Albums=" + numberOfAlbums);

        try
		{

		    StringBuilder albumsMetaData= new StringBuilder();
		    if(isSendOnlyTagged)
		    {

			    albumsMetaData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><albums><total_albums>" + "1" + "</total_albums>");
			    Log.i(TAG, "Tagged Set has " + taggedPhotos.size() + " images" );
			    // number_of_photos is the size of the tagged list.
			    albumsMetaData.append("<album><id>" + mTaggedSetAlbumID 
					    + "</id><title>Tagged Photos</title><number_of_photos>" + 
					    String.valueOf(taggedPhotos.size()) + "</number_of_photos></album>");
			    albumsMetaData.append("</albums>");
			
			} 
			else 
			{
			    Log.i(TAG, "Tagged Set has no images"  );
				// total_albums is the count returned by the enumeration, which equals the number
				// of <album> elements it appended.
				albumsMetaData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><albums><total_albums>" + numberOfAlbums + "</total_albums>" );
				albumsMetaData.append(enumeratedAlbums);
				albumsMetaData.append("</albums>");
			}
				
			StringEntity body = new StringEntity(albumsMetaData.toString(), "UTF-8");
			body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "text/xml"));
			httpPost.setEntity(body);	
			}
			catch(Exception e)
			{
				Log.w(TAG, "***sendAlbumsMetaData()*** Fail to prepare request", e);
			}

			// Sent even if building the body failed, in which case the POST has no body.
			processKioskCommand(httpPost);

	}

	/**
	 * send URI with user termination request
	 */
	private void sendUserTerminationRequest() 
	{
		// Tells the kiosk the user ended the session, then reports an error-type end to the
		// listener; run() makes no second call as long as terminatedCode is still 0.
		HttpPost httpPost = new HttpPost("http://"+wifiName + ":" + port + "/Phone/UserTermination");

		try 
		{
			// Uses the shared client with 10-second limits; the listener is called only if the
			// POST completes without an exception.
			httpClient.execute(httpPost, localContext);
			if(listener != null)
			{
				listener.kioskWifiServerTerminatedWithError();
			}

		} 
        catch (Exception e)
		{
			Log.e(TAG, "****** Fail to send UserTermination Request", e);
		}
	}

	/**
	 * Returns at once; the request and the flag change happen on a new thread, so the loop may
	 * finish its current poll and command before it stops.
	 */
	public void terminate() 
	{
		Log.i(TAG, "*Kiosk WiFi Server Emergency Stop now!*");
		new Thread(new Runnable() {
			public void run() {
				sendUserTerminationRequest();
				// Set even when the request failed, since sendUserTerminationRequest catches its
				// own exceptions, so the loop always stops.
				mTerminated = true;
				
			}
		}).start();
		
	}

	/**
	 * Reports whether the file's directory part, lowercased, contains /cache; for example
	 * /sdcard/App/Cache/x.jpg has directory /sdcard/app/cache/ and is skipped, while null or a
	 * path without a slash returns false.
	 */
	private static boolean isCacheDir(String path)
	{
	    
	    boolean result = false;
	    if(path != null){

    	    int i = path.lastIndexOf("/");
    	    if(i != -1)
    	    {
    	        // Only the directory is tested, so a file named cache.jpg in another folder is not
    	        // skipped.
    	        String dir = path.substring(0, i + 1);
    	        result = dir.toLowerCase(Locale.ENGLISH).contains("/cache");
    	    }
	    }

	   return result;
	}
	
	/**
	 * Maps a media-store image URI to the file path in its DATA column, or null when the URI fails
	 * isImageUri or has no row; the cursor is closed in finally either way.
	 */
	private String getRealPathFromURI(Uri contentUri) 
	{
		// Only the external images base followed by digits is accepted, so no other content URI
		// received from the kiosk is queried.
		if (!isImageUri(contentUri)) {
			Log.w(TAG, "not an image uri:" + contentUri);
			return null;
		}
		String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try
        {
           cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
           // An id that is no longer in the media store has no row; the caller then sends no-data.
           if (cursor == null || !cursor.moveToFirst())
           {
               return null;
           }
           int column_index = 
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
           return cursor.getString(column_index);
        } finally {
        	if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }
	
	/**
	 * Accepts only the external images content URI, a slash, and one or more decimal digits; null,
	 * a bare base, query strings or extra path segments are rejected.
	 */
	private static boolean isImageUri(Uri uri)
	{
		if (uri == null) return false;
		String base = Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";
		String s = uri.toString();
		// Example: the base followed by /42 passes, while the base followed by /42/x or /abc fails
		// on the first non-digit.
		if (!s.startsWith(base) || s.length() == base.length()) return false;
		for (int i = base.length(); i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < '0' || ch > '9') return false;
		}
		return true;
	}

	/**
	 * Calls the reflected static converter with the source and destination paths; a negative
	 * return, a missing converter or any invocation error counts as failure, and the caller keeps
	 * the PNG path.
	 */
	private boolean rssPngToJpg(String srcPath, String desPath){
		if(!isFromRss) return false;
		try{
			// Static method, hence the null receiver; the Integer result is unboxed before the
			// sign check.
			int r = ((Integer)pngToJpg.invoke(null, srcPath, desPath )).intValue();
			return r >= 0;
		}catch(Exception e){
			Log.e(TAG, "rss convert png to jpg error ", e);
		}
		return false;
	}
	/**
	 * Looks up the converter class by name, its public static isLoadLibrary flag and its
	 * pngToJpg(String, String) method; the flag's value decides PNG support, and any lookup
	 * failure returns false.
	 */
	private boolean initRssPng2JpgConvertor(){
		try{
			Class c = Class.forName("com.vallenor.utils.ImageUtil");
			Field isLoadLibrary = c.getField("isLoadLibrary");
			// pngToJpg is stored before the flag is read, so it is set whenever this method
			// returns true.
			pngToJpg = c.getMethod("pngToJpg", String.class, String.class);
			return isLoadLibrary.getBoolean(null);
		}catch(Exception e){
			Log.e(TAG, "can not init png->jpg convertor", e);
		}
		return false;
	}
	/**
	 * Case-insensitive .png suffix test on a path or name; null gives false.
	 */
	private boolean isPngFile(String filePathOrName){
		if(filePathOrName != null) {
			return filePathOrName.toLowerCase(Locale.ENGLISH).endsWith(".png");
		}else return false;
	}

}
