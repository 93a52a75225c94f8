/*
 * Lets the web layer pick one image from the system gallery, or several through the library's
 * album activity, and offers helper actions to clear cached files, run garbage collection, report
 * free memory and hide the keyboard. A pick action stores its callback, reads options into static
 * fields and starts an activity; the answer arrives later in onActivityResult. For a multiple pick
 * with a positive maxResolution, an AsyncTask rescales each photo into max, medium and small files
 * before finishWithResult sends a JSON array of the photos whose file exists. The other actions
 * answer at once.
 */
package de.brimevik.imagegallerylib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import de.brimevik.imagegallerylib.internal.ImageInfo;
import de.brimevik.imagegallerylib.internal.utils.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGalleryPlugin extends CordovaPlugin {

    /**
     * Actions are compared with equalsIgnoreCase, so "Pick-Single" selects the same branch as
     * "pick-single".
     */
    private final static String PLUGIN_ACTION_PICK_SINGLE = "pick-single";
    private final static String PLUGIN_ACTION_PICK_MULTIPLE = "pick-multiple";

    private final static String PLUGIN_ACTION_CLEANUP = "cleanup";

    private final static String PLUGIN_ACTION_GC = "collectgarbage";
    private final static String PLUGIN_ACTION_MEMORY = "getmemory";
    private final static String PLUGIN_ACTION_CLOSE_KEYBOARD = "closekeyboard";

    private final static String LOG_TAG = "ImageGalleryPlugin";

    /**
     * Request codes let onActivityResult tell the built-in picker's answer from the album
     * activity's.
     */
    private final static int SINGLE_IMAGEGALLERY_INTENT_REQUEST = 1;
    private final static int MULTIPLE_IMAGEGALLERY_INTENT_REQUEST = 2;

    /**
     * The options are static, so all plugin instances share them; parseArguments overwrites them
     * before each pick, and maxResolution is read again only when the gallery answers.
     */
    public static int maxSelectablePhotos = 1;
    public static boolean showSelectionDialog = true;
    public static int maxResolution = 0;
    public static int maxImages = 0;
    public static int emptyImages = 0;
    /**
     * Set only by the pick actions; every later success or error from onActivityResult goes
     * through this callback.
     */
    private CallbackContext callbackctx;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "ImageGalleryPlugin.execute called with action " + action + "; data: " + data.toString());
        // Only the pick actions keep their callback, so the gallery result goes to the call that
        // opened the gallery even when other actions run meanwhile.
        PluginResult pluginResult;
        if (PLUGIN_ACTION_PICK_SINGLE.equalsIgnoreCase(action)) {
            this.callbackctx = callbackContext;
            parseArguments(data);
            pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            this.openBuildInImageGallery();
        } else if (PLUGIN_ACTION_PICK_MULTIPLE.equalsIgnoreCase(action)) {
            this.callbackctx = callbackContext;
            parseArguments(data);
            pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            openMultiSelectGallery();
        } else if (PLUGIN_ACTION_CLEANUP.equalsIgnoreCase(action)) {
            System.gc();
            int numFilesDeleted = AndroidUtils.deleteExternalCacheFiles(cordova.getActivity());
            Log.d(LOG_TAG, String.format("%d files deleted", numFilesDeleted));
            pluginResult = new PluginResult(PluginResult.Status.OK, numFilesDeleted);
        } else if (PLUGIN_ACTION_GC.equalsIgnoreCase(action)) {
            System.gc();
            Log.d(LOG_TAG, "Garbace colelction triggered");
            pluginResult = new PluginResult(PluginResult.Status.OK);
        } else if (PLUGIN_ACTION_MEMORY.equalsIgnoreCase(action)) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // 1048576 is 1024 × 1024, and the division truncates: 3,500,000,000 bytes free is
            // reported as 3337 MB.
            long availableMegs = mi.availMem / 1048576L;
            Log.d(LOG_TAG, String.format("%d MB Memory free", availableMegs));
            pluginResult = new PluginResult(PluginResult.Status.OK, availableMegs);
        } else if (PLUGIN_ACTION_CLOSE_KEYBOARD.equalsIgnoreCase(action)) {
            InputMethodManager inputMgr = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(this.webView.getWindowToken(), 0);
            pluginResult = new PluginResult(PluginResult.Status.OK);
        } else {
            Log.d(LOG_TAG, "Unknown action " + action);
            pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION, "Action " + action + " is unknown");
        }

        Log.d(LOG_TAG,"FERTISCH MIT " + action);
        // Each call sends exactly one result here; for picks it is the kept NO_RESULT, and true is
        // returned even for unknown actions, which get INVALID_ACTION instead.
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    private void openBuildInImageGallery() {
        // ACTION_PICK on the external images URI; the chosen item's content URI comes back as the
        // result intent's data.
        Intent startGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        cordova.startActivityForResult(this, startGalleryIntent, SINGLE_IMAGEGALLERY_INTENT_REQUEST);
    }

    private void openMultiSelectGallery() {
        // The selection limit and image counts travel as extras; the activity answers with request
        // code 2.
        Intent startGalleryIntent = new Intent(cordova.getActivity(),ImageGalleryAlbumActivity.class);
        startGalleryIntent.putExtra(ImageGalleryAlbumActivity.SELECTION_LIMIT_INTENT_PARAMETER, maxSelectablePhotos);
        startGalleryIntent.putExtra(ImageGalleryAlbumActivity.MAX_IMAGES_INTENT_PARAMETER, maxImages);
        startGalleryIntent.putExtra(ImageGalleryAlbumActivity.EMPTY_IMAGES_INTENT_PARAMETER, emptyImages);
        cordova.startActivityForResult(this, startGalleryIntent, MULTIPLE_IMAGEGALLERY_INTENT_REQUEST);
    }

    private void parseArguments(JSONArray data) {
        // Every option is reset on each call, so an absent one takes its default, not the value
        // from an earlier call.
        maxSelectablePhotos = 1;
        showSelectionDialog = true;
        maxResolution = 0;
        maxImages = 0;
        emptyImages = 0;
        try {
            // All options come from the object at index 0; if that object is absent, each lookup
            // throws and every option keeps its default.
            maxSelectablePhotos = data.getJSONObject(0).getInt("maxSelection");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse expected parameter 'maxSelection'");
        }
        try {
            showSelectionDialog = data.getJSONObject(0).getBoolean("showSelectionDialog");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse expected parameter 'showSelectionDialog'");
        }
        try {
            maxResolution = data.getJSONObject(0).getInt("maxResolution");
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Unable to parse optional parameter 'maxResolution'");
        }
        try {
            maxImages = data.getJSONObject(0).getInt("maxImages");
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Unable to parse optional parameter 'maxImages'");
        }
        try {
            emptyImages = data.getJSONObject(0).getInt("emptyImages");
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Unable to parse optional parameter 'emptyImages'");
        }
    }

    /**
     * Runs rescaleAndSaveImages for every photo off the UI thread while a non-cancelable progress
     * dialog is shown, then answers the callback from onPostExecute.
     */
    private class AsyncImageRescaler extends AsyncTask<ArrayList<ImageInfo>, Integer, Void> {

        /**
         * Set in doInBackground and read in onPostExecute; the same list whose ImageInfo objects
         * were changed in place is sent back.
         */
        private ArrayList<ImageInfo> photos;
        private final int maxResolution;
        private ProgressDialog activityDialog;


        public AsyncImageRescaler(int maxResolution) {
            super();
            this.maxResolution = maxResolution;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created in onPreExecute, which runs on the UI thread before
            // doInBackground.
            this.activityDialog = new ProgressDialog(ImageGalleryPlugin.this.cordova.getActivity());

            this.activityDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.activityDialog.setMessage(ImageGalleryPlugin.this.cordova.getActivity().getResources().getText(R.string.msg_prepare_photos));
            this.activityDialog.setCancelable(false);
            this.activityDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<ImageInfo>... params) {

            photos = params[0];

            this.activityDialog.setMax(photos.size());

            // Progress is 1-based and published before each photo, so with three photos the dialog
            // shows 1 of 3 while the first is being rescaled.
            int i = 1;
            for (ImageInfo photo : photos) {
                publishProgress(i++);
                ImageGalleryPlugin.this.rescaleAndSaveImages(photo, this.maxResolution);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.activityDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed before the result is sent, after all photos have been
            // processed.
            this.activityDialog.dismiss();

            finishWithResult(photos);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // For a single pick, a result other than RESULT_OK is answered as an error, as for a
            // multiple pick.
            case SINGLE_IMAGEGALLERY_INTENT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Uri pickedImageUri = intent.getData();

                    ImageInfo photo = ImageInfo.createFromMediaUri(pickedImageUri, cordova.getActivity().getContentResolver());

                    try {
                        JSONObject jsonObject = photo.toJSONObject();

                        this.callbackctx.success(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.callbackctx.error("JSONException: " + e.getLocalizedMessage());
                    }
                } else {
                    this.callbackctx.error("No Result");
                }
                break;
            case MULTIPLE_IMAGEGALLERY_INTENT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The data URI names the media container and the long array holds the chosen
                    // media IDs; ImageInfo builds the photo list from both.
                    Uri mediaContainerUri = intent.getData();
                    long[] pickedImageIDs = intent.getLongArrayExtra(ImageGalleryAlbumActivity.SELECTED_MEDIA_IDS_PARAMETER);

                    ArrayList<ImageInfo> photos = ImageInfo.createFromMediaUri(mediaContainerUri, pickedImageIDs, cordova.getActivity().getContentResolver());

                    // With maxResolution 0 or below, no rescaling happens and the photos are sent
                    // as they are.
                    if (maxResolution > 0) {
                        AsyncImageRescaler rescalerTask = new AsyncImageRescaler(maxResolution);
                        rescalerTask.execute(photos);
                    } else {
                        this.finishWithResult(photos);
                    }
                } else {
                    this.callbackctx.error("No Result");
                }
                break;
            // An unrecognised request code still answers the stored callback, so the waiting pick
            // call gets an error.
            default:
                this.callbackctx.error("Error");
        }

    }

    /**
     * Builds one JSON object per photo; a JSONException on any photo discards the whole array and
     * reports "Error" instead.
     */
    private void finishWithResult(ArrayList<ImageInfo> photos) {
        try {
            JSONArray result = new JSONArray();
            for (ImageInfo photo : photos) {
                // Photos whose media file no longer exists are left out, so the array can be
                // shorter than the selection or empty, which is still sent as success.
                if (photo.getMediaFile().exists()) {
                    result.put(photo.toJSONObject());
                }
            }

            this.callbackctx.success(result);

        } catch (JSONException e) {
            e.printStackTrace();
            this.callbackctx.error("Error");
        }
    }

    /**
     * Longest-side limits in pixels for the medium and small copies made in rescaleAndSaveImages.
     */
    private final static int SMALL_IMAGE_SIZE = 64;
    private final static int MEDIUM_IMAGE_SIZE = 512;

    /**
     * Expects options filled by a bounds-only decode; the sample size is the longer side divided
     * by maxSize, rounded up, and stays 1 when both sides fit.
     */
    private static Bitmap decodeSampledBitmap(InputStream bmpStream, BitmapFactory.Options options, int maxSize) {

        int sampleSize = 1;

        if (options.outWidth > maxSize || options.outHeight > maxSize) {
            if (options.outWidth > options.outHeight) {
                // Example: 4000×3000 with maxSize 1024 gives ceil(3.906) = 4, so the decoder
                // returns about 1000×750.
                sampleSize = (int) Math.ceil((float) options.outWidth / maxSize);
            } else {
                sampleSize = (int) Math.ceil((float) options.outHeight / maxSize);
            }
        }
        // A fresh Options object keeps the earlier bounds-only flag and out values from affecting
        // the real decode.
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(bmpStream, null, options);
    }

    private void rescaleAndSaveImages(ImageInfo photo, int maxSize) {

        final File originalImageFile = photo.getMediaFile();

        InputStream bmpStream = null;
        try {

            // Reads the current media file of the photo; a decode that fails yields a null bitmap,
            // and the resulting exception is caught below so the photo is skipped.
            bmpStream = cordova.getActivity().getContentResolver().openInputStream(Uri.fromFile(originalImageFile));

            BitmapFactory.Options decodedBitmap = new BitmapFactory.Options();
            decodedBitmap.inJustDecodeBounds = true;


            BitmapFactory.decodeStream(bmpStream, null, decodedBitmap);

            try {
                bmpStream.close();
            } catch (IOException e1) {
            }
            // The first decode consumed the stream while reading only the bounds, so a second
            // stream is opened for the pixel decode.
            bmpStream = cordova.getActivity().getContentResolver().openInputStream(Uri.fromFile(originalImageFile));

            Bitmap maxSizeBmp = decodeSampledBitmap(bmpStream, decodedBitmap, maxSize);

            // The stored dimensions are those of the sampled bitmap, not of the original file.
            photo.setMaxWidth(maxSizeBmp.getWidth());
            photo.setMaxHeight(maxSizeBmp.getHeight());

            final File maxSizeFile = AndroidUtils.saveBitmapToTempFile(cordova.getActivity(), maxSizeBmp);

            // When no medium copy is needed, the medium entry reuses the max file and bitmap, so
            // several entries can point to the same file.
            File mediumSizeFile = maxSizeFile;
            Bitmap mediumSizeBmp = maxSizeBmp;

            float aspect = maxSizeBmp.getWidth() / (float) maxSizeBmp.getHeight();
            if (maxSizeBmp.getWidth() > MEDIUM_IMAGE_SIZE || maxSizeBmp.getHeight() > MEDIUM_IMAGE_SIZE) {
                // The longer side becomes 512 and the other follows the aspect: 1000×750 (aspect
                // 1.333) gives 512×384, and 750×1000 gives 384×512.
                mediumSizeBmp = Bitmap.createScaledBitmap(maxSizeBmp,
                        maxSizeBmp.getWidth() >= maxSizeBmp.getHeight() ? MEDIUM_IMAGE_SIZE : (int) (MEDIUM_IMAGE_SIZE * aspect),
                        maxSizeBmp.getWidth() >= maxSizeBmp.getHeight() ? (int) (MEDIUM_IMAGE_SIZE / aspect) : MEDIUM_IMAGE_SIZE,
                        true);
                mediumSizeFile = AndroidUtils.saveBitmapToTempFile(cordova.getActivity(), mediumSizeBmp);
            }

            // The small copy is made from the medium bitmap in the same way; 512×384 becomes
            // 64×48.
            File smallSizeFile = mediumSizeFile;

            aspect = mediumSizeBmp.getWidth() / (float) mediumSizeBmp.getHeight();
            if (mediumSizeBmp.getWidth() > SMALL_IMAGE_SIZE || mediumSizeBmp.getHeight() > SMALL_IMAGE_SIZE) {
                Bitmap smallSizeBmp = Bitmap.createScaledBitmap(mediumSizeBmp,
                        mediumSizeBmp.getWidth() >= mediumSizeBmp.getHeight() ? SMALL_IMAGE_SIZE : (int) (SMALL_IMAGE_SIZE * aspect),
                        mediumSizeBmp.getWidth() >= mediumSizeBmp.getHeight() ? (int) (SMALL_IMAGE_SIZE / aspect) : SMALL_IMAGE_SIZE,
                        true);
                smallSizeFile = AndroidUtils.saveBitmapToTempFile(cordova.getActivity(), smallSizeBmp);
            }

            // The files are swapped only after every copy is saved, so on an exception the photo
            // keeps its original file, though dimensions set above remain.
            photo.setMediaFile(maxSizeFile);
            photo.setMediaFileMedium(mediumSizeFile);
            photo.setMediaFileSmall(smallSizeFile);

        } catch (Exception e) {
            // The exception is only logged, so one failing photo does not stop the task from
            // processing the rest.
            Log.e(LOG_TAG, "Exception while trying to rescale file. Skipping..." + originalImageFile, e);
        } finally {
            // Closes the second stream; the first was closed right after the bounds decode.
            if (bmpStream != null) {
                try {
                    bmpStream.close();
                } catch (IOException e) {
                    //Do nothing
                }
            }
        }
    }
}
