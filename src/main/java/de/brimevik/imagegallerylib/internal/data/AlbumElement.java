/*
 * Holds an album's bucket id and name, plus an image count that callers add to and a thumbnail
 * image id they set later. Equality and hashing use only the bucket id and name, so two elements
 * for the same bucket and name compare equal whatever their counts or thumbnails.
 */
package de.brimevik.imagegallerylib.internal.data;

/**
 * Data container object for information about an album (essentially a MediaStore image bucket).
 */
public class AlbumElement
{
    private String bucketId;

    private String name;

    private int imageCount;

    private long thumbnailImageId;

    public AlbumElement(String bucketId, String name)
    {
        this.bucketId = bucketId;
        this.name = name;
        this.imageCount = 0;
        this.thumbnailImageId = -1; // no thumbnail set
    }

    public String getBucketId()
    {
        return bucketId;
    }

    public String getName()
    {
        return name;
    }

    public int getImageCount()
    {
        return imageCount;
    }

    public long getThumbnailImageId()
    {
        return thumbnailImageId;
    }

    public void setThumbnailImageId(long thumbnailImageId)
    {
        this.thumbnailImageId = thumbnailImageId;
    }

    public void addToImageCount(int count)
    {
        // Counts build up across calls: starting at 0, adding 3 and then 2 gives 5; a negative
        // count lowers it.
        this.imageCount += count;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each null field adds 0, and each step multiplies by 31, so the order of bucket id then
        // name changes the result.
        result = prime * result + ((bucketId == null) ? 0 : bucketId.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AlbumElement other = (AlbumElement)obj;
        // A null bucket id matches only another null one; the same rule holds for the name below.
        if (bucketId == null)
        {
            if (other.bucketId != null)
            {
                return false;
            }
        }
        else if (!bucketId.equals(other.bucketId))
        {
            return false;
        }
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        return true;
    }



}
