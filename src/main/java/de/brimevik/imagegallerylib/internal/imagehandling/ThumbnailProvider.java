package de.brimevik.imagegallerylib.internal.imagehandling;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provisions Bitmaps for the ImageView display in the ImageGalleryView. Loads them asynchronously from MediaStore image thumbnail database.
 *
 */
public class ThumbnailProvider {
    private static final String LOG_TAG = "ImageGalleryPlugin";

    private Bitmap loadingBitmap; // displayed while we wait for the request to be processed

    /**
     * Weak, so the provider does not hold the resolver alive; a cleared reference is passed as
     * null to getThumbnail.
     */
    private final WeakReference<ContentResolver> contentResolver;

    private ThreadPoolExecutor executorService;

    // for posting after background operation is done into the UI thread
    private Handler mainThreadMessageQueue;

    public ThumbnailProvider(ContentResolver contentResolver, Bitmap loadingBitmap)
    {
        this.loadingBitmap = loadingBitmap;
        this.contentResolver = new WeakReference<>(contentResolver);

        // TODO maybe there is a smarter choice here (number or threads needs to be big enough if we request more thumbnails at a time)
        this.executorService = (ThreadPoolExecutor)Executors.newFixedThreadPool(4);
        // Created on the constructing thread's looper; the provider must be built on the UI thread
        // for posted results to touch views.
        this.mainThreadMessageQueue = new Handler();

    }

    /**
     * Called by the gallery display element to (asynchronously) provide a Bitmap for a view. The implementation checks whether the view already shows the image,
     * whether a pending task for loading has been started, etc.
     *
     * @param thumbnailImageView   the view that needs the image.
     * @param thumbnailImageMediaId the media id of the original image to show a thumbnail for.
     */
    public void createThumbnailAsyncExt(ImageView thumbnailImageView, int thumbnailImageMediaId)
    {
        ImageViewTagInfo imgViewTagInfo = (ImageViewTagInfo)thumbnailImageView.getTag();
        // Skips work when the view already shows this image, e.g. on rebinding an unchanged
        // recycled cell, and no load for another image is pending on it.
        if (thumbnailImageMediaId == imgViewTagInfo.loadedImageId && getThumbnailGeneratorRunnable(thumbnailImageView) == null)
        {
            // the current incarnation of the ImageView is already viewing the requested 
            // media file
            return;
        }


        // The placeholder must be set before execute, since the finished task only applies its
        // bitmap if the view's drawable still names the same media id.
        if (cancelStartedThumbnailCreationForViewEx(thumbnailImageView, thumbnailImageMediaId))
        {
            // a task to create the (update of the current) associated Bitmap
            // wasn't started yet

            ThumbnailGeneratorRunnable generatorTask = new ThumbnailGeneratorRunnable(thumbnailImageView, thumbnailImageMediaId);
            ThumbnailDrawable notYetLoadedDrawable = new ThumbnailDrawable(generatorTask, loadingBitmap, thumbnailImageMediaId);
            thumbnailImageView.setImageDrawable(notYetLoadedDrawable);
            executorService.execute(generatorTask);

        }
    }


    /**
     * Cancel a potentially existing task for creating a thumbnail for an image view.
     * 
     * @param thumbnailTargetView the view that maintains a ThumbnailDrawable which maintains the runnable.
     * @param thumbnailImageMediaId the expected original image media if of the current image incarnation in the view.
     * @return true if no task was running or it was cancelled, else false. 
     */
    private boolean cancelStartedThumbnailCreationForViewEx(ImageView thumbnailTargetView, int thumbnailImageMediaId)
    {
        // The running task is found via the view's current ThumbnailDrawable, so a view showing a
        // real bitmap reports no task.
        ThumbnailGeneratorRunnable generatorTask = getThumbnailGeneratorRunnable(thumbnailTargetView);

        if (generatorTask != null)
        {
            int currentCreatingImageMediaId = generatorTask.originalImageMediaID;
            // remove only drops tasks still queued; a task already running finishes but its result
            // is discarded by the id check on the UI thread.
            if (currentCreatingImageMediaId != thumbnailImageMediaId)
            {
                // if the picture is currently loading for a different id, cancel it
                executorService.remove(generatorTask);
            }
            else
            {
                // it's being loaded already
                return false;
            }
        }
        // no task was running
        return true;
    }

    /**
     * Helper method to get a ThumbnailGeneratorRunnable task hook from a ImageView.
     *
     * @param imageView the view the runnable is associated with.
     * @return the correctly cast ThumbnailGeneratorRunnable or null. null is also the case if there is no thumbnail creation background task associated with that view.
     */
    private ThumbnailGeneratorRunnable getThumbnailGeneratorRunnable(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable dr = imageView.getDrawable();
            if (dr instanceof ThumbnailDrawable)
            {
                return ((ThumbnailDrawable)dr).getGeneratorRunnableRef();
            }
        }
        return null;
    }


    /**
     * Helper method to get the orginal image id associated with a currently displayed ThumbnailDrawable on a ImageView.
     *
     * @param imageView the view to check (maintains the ThumbnailDrawable).
     * @return the media id or -1 if there is no ThumbnailDrawable associated with the view.
     */
    private int getAssociatedOriginalImageId(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable dr = imageView.getDrawable();
            if (dr instanceof ThumbnailDrawable)
            {
                return ((ThumbnailDrawable)dr).getOriginalImageId();
            }
        }
        // TODO not very nice to return a negative invalid; but looking up negative ids in the media store doesn't hurt anything
        return -1;
    }

    /**
     * The meat. This is the runnable that actually loads a thumbnail image from the MediaStore and sets it on the correct view.
     */
    class ThumbnailGeneratorRunnable implements Runnable
    {
        // ImageView we are creating the new Bitmap for
        private final WeakReference<ImageView> thumbnailImageViewRef;

        private final int originalImageMediaID;

        public ThumbnailGeneratorRunnable(ImageView thumbnailImageView, int originalImageMediaID)
        {
            thumbnailImageViewRef = new WeakReference<>(thumbnailImageView);
            this.originalImageMediaID = originalImageMediaID;
        }

        @Override
        public void run()
        {
            // blocks until the thumbnail is loaded
            Bitmap thumbnailBM = MediaStore.Images.Thumbnails.getThumbnail(contentResolver.get(), originalImageMediaID, MediaStore.Images.Thumbnails.MICRO_KIND, null);

            // A null bitmap leaves the loading placeholder in place; nothing is retried.
            if (thumbnailImageViewRef.get() != null && thumbnailBM != null)
            {
                // the actual work is done and the runnable returned to the executor pool;
                // now determine if the loaded Bitmap is actually still viewed by the ImageView
                mainThreadMessageQueue.post(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        // Recycled views may have been reassigned while loading; a mismatch here
                        // means a newer request owns the view and this bitmap is dropped.
                        int lastRequestedImageId = getAssociatedOriginalImageId(thumbnailImageViewRef.get());
                        if (originalImageMediaID == lastRequestedImageId)
                        {
                            // still viewed, set as new bitmap
                            ImageViewTagInfo taginfo = (ImageViewTagInfo)thumbnailImageViewRef.get().getTag();
                            // Recording the loaded id lets a later identical request return early.
                            taginfo.loadedImageId = originalImageMediaID;
                            // now the actual work
                            thumbnailImageViewRef.get().setImageBitmap(thumbnailBM);
                        }
                    }

                });
            }
        }
    }
}
