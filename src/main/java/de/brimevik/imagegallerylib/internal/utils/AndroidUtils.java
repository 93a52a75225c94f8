package de.brimevik.imagegallerylib.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

/**
 * Utilities that loosely depend on Android infrastructure
 */
public final class AndroidUtils
{
    private AndroidUtils() 
    {
        // static methods only
    }

    /**
     * Save a byte array blob to a temporary File inside temp storage of the app.
     * @param imageBytes a blob of bytes.
     * @param suffix a file ending to create the temp file with (e.g. "jpg").
     * @return the file created.
     */
    public static File saveToInternalTempFile(byte[] imageBytes, String suffix, Context context) throws IOException
    {
        Date currentDate = new Date();
        // Names rely on millisecond time, so two saves in the same millisecond with the same
        // suffix overwrite each other.
        String tmpFilePath = "tmp_"+currentDate.getTime()+"."+suffix;
        // MODE_PRIVATE stores in the app's internal files directory, where deleteInternalTempFiles
        // later deletes the tmp_ files.
        FileOutputStream fos = context.openFileOutput(tmpFilePath, Context.MODE_PRIVATE);
        // An exception from write propagates to the caller, with the stream closed.
        try
        {
            fos.write(imageBytes);
        }
        finally
        {
            fos.close();
        }
        File file = context.getFileStreamPath(tmpFilePath);
        return file;
    }

    public static File saveBitmapToTempFile(Context context, Bitmap bmap) throws FileNotFoundException
    {
        File outdir = context.getExternalCacheDir();
        String outputFileName = "tmp_"+new Date().getTime()+".jpg";
        File outfile = new File(outdir, outputFileName);
        // An existing file is only logged and then overwritten by the stream below.
        if (outfile.exists())
        {
            Log.e("ImageGalleryPlugin", "Temporary file: "+outfile.toString()+" already exists");
        }

        FileOutputStream fo = new FileOutputStream(outfile);
        // Quality 100 gives the largest JPEG; compress's result is not checked.
        bmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
        // Flush and close failures are ignored, so the returned file may be incomplete.
        try
        {
            fo.flush();
            fo.close();
        }
        catch (IOException e)
        {
            // don't care
        }
        return outfile;
    }

    /**
     * Delete all files on external temp storage that the applications manages itself. No user 
     * images please.
     * @param context the current context.
     * @return the number of successfully deleted files.
     */
    public static int deleteExternalCacheFiles(Context context)
    {
        int numberOfSuccessDeletions = 0;
        // TODO add filter parameter to this function
        File cacheDir = context.getExternalCacheDir();
        // Without mounted external storage there is no cache directory and nothing to delete.
        File[] tempFiles = cacheDir == null ? null : cacheDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // Matches any name ending in jpg, including names without a dot, not just files
                // from saveBitmapToTempFile.
                return filename.endsWith("jpg");
            }
        });
        if (tempFiles == null)
        {
            return 0;
        }
        for (File toDelete : tempFiles)
        {
            boolean success = toDelete.delete();
            if (success)
            {
                numberOfSuccessDeletions++;
            }
        }
        return numberOfSuccessDeletions;
    }

    /**
     * Delete the temp files that saveToInternalTempFile created (named "tmp_..."); the app's
     * other private files stay.
     * @param context the current context.
     * @return the number of successfully deleted files.
     */
    public static int deleteInternalTempFiles(Context context)
    {
        int numberOfSuccessDeletions = 0;
        // TODO add filter parameter to this function
        String[] internalFiles = context.fileList();
        for (String toDelete : internalFiles)
        {
            boolean success = toDelete.startsWith("tmp_") && context.deleteFile(toDelete);
            if (success)
            {
                numberOfSuccessDeletions++;
            }
        }
        return numberOfSuccessDeletions;
    }
}
