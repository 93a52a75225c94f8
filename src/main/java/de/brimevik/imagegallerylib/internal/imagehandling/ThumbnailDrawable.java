package de.brimevik.imagegallerylib.internal.imagehandling;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * This is a placeholder Drawable used while a real image is being loaded.
 */
public class ThumbnailDrawable extends BitmapDrawable
{
    /**
     * Weak so a finished or dropped loader task is not kept alive by the placeholder still shown
     * in the view.
     */
    private WeakReference<ThumbnailProvider.ThumbnailGeneratorRunnable> generatorRunnableRef;

    // id of original media image from MediaStore
    private final int originalImageId;

    /**
     * Carries both the pending task and the requested media id, letting the provider find and
     * compare work in flight through the view's drawable.
     */
    public ThumbnailDrawable(ThumbnailProvider.ThumbnailGeneratorRunnable generatorRunnableRef, Bitmap loadingBitmap, int originalImageId)
    {
        super(loadingBitmap);
        this.generatorRunnableRef = new WeakReference<>(generatorRunnableRef);
        this.originalImageId = originalImageId;
    }

    /**
     * May return null once the task has been collected, which callers treat as no task in flight.
     */
    public ThumbnailProvider.ThumbnailGeneratorRunnable getGeneratorRunnableRef()
    {
        return generatorRunnableRef.get();
    }

    public int getOriginalImageId()
    {
        return originalImageId;
    }

}
