package de.brimevik.imagegallerylib.internal.imagehandling;

/**
 * Stored as the ImageView tag; ThumbnailProvider casts the tag to this type, so every gallery view
 * must carry one before requesting thumbnails.
 */
public class ImageViewTagInfo
{
    // Id of the image last requested for the ImageView
    public int lastRequestedImageId;
    // Id of the image currently displayed by the ImageView
    public int loadedImageId;
}
