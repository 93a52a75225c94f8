/*
 * Plugin with two actions, dispatched by execute on a case-insensitive name. "imageResize" scales
 * an image down and writes it as a JPEG into the app's files directory, returning the new file
 * URI. "clearCache" clears the Cordova WebView's cache and drawing state on the UI thread. Every
 * call is answered exactly once, and any other action name gets ILLEGAL_ACCESS_EXCEPTION.
 */
package org.apache.cordova.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiToolbox extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        PluginResult result = null;
        if(action.equalsIgnoreCase("imageResize")){
        	try{
        		// Arguments arrive as strings: source URI, maximum edge length in pixels and JPEG
        		// quality; a non-numeric size or quality throws, and is answered below like any
        		// other failure.
        		Uri resultUri = resizePhoto(cordova, Uri.parse(args.getString(0)), Integer.parseInt(args.getString(1)), Integer.parseInt(args.getString(2)));
        		JSONObject resultObj = new JSONObject();
        		resultObj.put("resultUri", resultUri.toString());
    			result = new PluginResult(PluginResult.Status.OK, resultObj);
    		}catch(Exception ex){
    			Log.e("DiToolbox", "Exception while trying to resize image", ex);
    			// Every failure of the resize, including I/O and decoding errors, is reported with
    			// the JSON_EXCEPTION status.
    			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
    		}
        }else if(action.equalsIgnoreCase("clearCache")){
        	Log.e("DiToolbox", "clearCache");
        	final CordovaWebView webViewStatic = this.webView;
        	try{
        		// Clean up the cordova webview
        		System.gc();
        		// WebView methods must run on the UI thread. Called from another thread, the OK
        		// result below is sent as soon as the task is queued, before the clearing has run.
        		cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	webViewStatic.clearCache(false);
                    	webViewStatic.clearDisappearingChildren();
                    	webViewStatic.clearAnimation();
                    	webViewStatic.destroyDrawingCache();
                    }
                });
    			result = new PluginResult(PluginResult.Status.OK);
    		}catch(Exception ex){
    			Log.e("DiToolbox", "Exception while clear cache", ex);
    			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
    		}
        }else{
        	result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
        }
        callbackContext.sendPluginResult(result);
        // Returning true for every action tells Cordova the call was handled; unknown actions are
        // rejected only through the result sent above.
        return true;
    }
    
    /**
     * Loads the image twice: first only its dimensions, then the pixels at a power-of-two
     * reduction, so the full-size bitmap is never held in memory.
     */
    public static Uri resizePhoto(CordovaInterface ctx, Uri srcUri, int maxSize, int compression) throws Exception {
	  InputStream   in = null;
	  try {
		  in = ctx.getActivity().getContentResolver().openInputStream(srcUri);

		  // decode image size (decode metadata only, not the whole image)
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  options.inJustDecodeBounds = true;
		  // With inJustDecodeBounds no bitmap is built; if the header cannot be read, outWidth and
		  // outHeight are -1, the loop below is skipped and the null from the second decode
		  // throws.
		  BitmapFactory.decodeStream(in, null, options);
		 
		  // save width and height
		  int tmpSampleWidth = options.outWidth;
	      int tmpSampleHeight = options.outHeight;
		  // calc rough re-size (this is no exact resize)
		  int sampleSize = 1;
		  // Halves both edges until neither exceeds maxSize. Example: 4000 x 3000 with maxSize
		  // 1000 gives 2000 x 1500, then 1000 x 750, so sampleSize is 4; the result may fall up to
		  // half below maxSize.
		  while(tmpSampleWidth > maxSize || tmpSampleHeight > maxSize){
			  tmpSampleWidth /= 2;
			  tmpSampleHeight /= 2;
			  sampleSize *= 2;
		  }
		  // decode full image pre-resized
		  options = new BitmapFactory.Options();
		  options.inSampleSize = sampleSize;
		  // The bounds pass has consumed the stream, so it is closed and the URI is opened again
		  // for the real decode.
		  try{ in.close(); } catch(IOException ex){}
		  in = ctx.getActivity().getContentResolver().openInputStream(srcUri);
		  Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		  if(bitmap == null){
			  throw new Exception("Unable to decode sub-sampled bitmap from uri: "+ srcUri);
		  }
		  Log.d("DiToolbox", "Succesfully decoded sub-sampled (sampleFac: " + sampleSize + ") with new size: " + bitmap.getWidth() + " x " + bitmap.getHeight());
	      File tmpDir = ctx.getActivity().getFilesDir();
	      
	      // The file is named after the source URI's last path segment plus ".jpg", so resizing
	      // the same source again overwrites the earlier output.
	      File destImageFile = new File(tmpDir.getPath() + File.separator + srcUri.getLastPathSegment() + ".jpg");
	      String basePath = tmpDir.getCanonicalPath() + File.separator;
	      // Comparing canonical paths makes sure the resolved file still lies inside the files
	      // directory, whatever the last path segment contains.
	      if(!destImageFile.getCanonicalPath().startsWith(basePath)){
			  throw new Exception("Invalid target file name for uri: " + srcUri);
	      }
	      Log.d("DiToolbox", "Filename: " + destImageFile + " srcURI: " + srcUri);
	      try {
	    	  FileOutputStream out = new FileOutputStream(destImageFile);
	    	  // Compression is the JPEG quality passed from JavaScript, from 0 to 100; compress
	    	  // returns false when it could not write the image.
	    	  boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
	    	  out.close();
	    	  if (!written) {
	    		  throw new IOException("Unable to write " + destImageFile);
	    	  }
	      } catch (Exception e) {
	              Log.e("DiToolbox", "Unable to save screenshot", e);
	              // A missing or partial file is no result; the caller answers JSON_EXCEPTION.
	              throw e;
	      }
		  
		  return Uri.fromFile(destImageFile);
	  } finally {
		  if (in != null) {
			  try{ in.close(); } catch(IOException ex){}
		  }
	  }
  }
}
