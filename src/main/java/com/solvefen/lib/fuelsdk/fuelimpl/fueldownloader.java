/*
 * Downloads a batch of URLs to local files on an AsyncTask background thread, one item at a time
 * with one shared read buffer. Each item carries its own progress and completion state, which
 * doInBackground updates and publishes after every chunk; onProgressUpdate and onPostExecute pass
 * items to the optional listener on the UI thread. Items that fail validation, setup or transfer
 * are skipped with completed left false, and the same input array is returned so the listener sees
 * every item.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class fueldownloader extends AsyncTask<fueldownloader.fueldownloaderitem, fueldownloader.fueldownloaderitem, fueldownloader.fueldownloaderitem[]> {

    /**
     * Bytes read per chunk; progress is published after each chunk, so a smaller size means more
     * UI updates.
     */
    private static final int IO_STREAM_BUFFER_SIZE = 1024;

    private boolean mOverwrite;
    private fuelDownloaderListener mListener;

    /**
     * mIndex stays -1 until the item's transfer begins and then holds its position in the input
     * array; mProgress runs from 0 to 1.
     */
    public static class fueldownloaderitem {

        private String mSourceUrlPath;
        private int mIndex;
        private float mProgress;
        private boolean mCompleted;
        private File mDestinationFile;

        public fueldownloaderitem(String sourceUrlPath, File destinationFile) {
            mSourceUrlPath = sourceUrlPath;
            mDestinationFile = destinationFile;
            mIndex = -1;
            mProgress = 0.0f;
            mCompleted = false;
        }

        public String sourceUrlPath() { return mSourceUrlPath; }
        public File destinationFile() { return mDestinationFile; }
        public int index() { return mIndex; }
        public float progress() { return mProgress; }
        public boolean completed() { return mCompleted; }

    }

    /**
     * Both callbacks default to no-ops so a subclass overrides only what it needs.
     */
    public static abstract class fuelDownloaderListener {

        public void onProgress(fueldownloaderitem item) { }

        public void onCompleted(fueldownloaderitem... items) { }

    }

    public fueldownloader(boolean overwrite, fuelDownloaderListener listener) {
        mOverwrite = overwrite;
        mListener = listener;
    }

    @Override
    protected fueldownloaderitem[] doInBackground(fueldownloaderitem... downloadItems) {

        if (downloadItems == null) return null;

        byte[] buffer = new byte[IO_STREAM_BUFFER_SIZE];
        // Advanced for every position, skipped items included, so an item's index matches its
        // place in the array passed to execute.
        int index = -1;

        for (fueldownloaderitem item : downloadItems)
        {
            index++;

            String sourcePath = item.mSourceUrlPath;
            File destinationFile = item.mDestinationFile;

            if (TextUtils.isEmpty(sourcePath) || (destinationFile == null))
            {
                Log.w("FuelSDK", "Invalid downloader source or destination path");
                continue;
            }
            else if (destinationFile.exists() && destinationFile.isFile())
            {
                // An existing file is kept and the item skipped when overwrite is off; otherwise
                // the file must be deleted before writing.
                if (!mOverwrite)
                {
                    continue;
                }

                boolean success = destinationFile.delete();
                if (!success)
                {
                    Log.w("FuelSDK", "Unable to remove existing file");
                    continue;
                }
            }

            File destinationFileParent = destinationFile.getParentFile();
            if (!destinationFileParent.exists() && !destinationFileParent.mkdirs())
            {
                Log.w("FuelSDK", "Unable to create destination file parent directories");
                continue;
            }
            else if (!destinationFileParent.canWrite())
            {
                Log.w("FuelSDK", "Parent directory is not writeable");
                continue;
            }
            else
            {
                // Try writing to it
                try {
                    // createNewFile returns false without throwing if the file already exists, and
                    // the stream opened next truncates it anyway.
                    destinationFile.createNewFile();
                } catch (IOException e) {
                    Log.w("FuelSDK", e);
                    continue;
                }
            }

            FileOutputStream fileOutputStream = null;

            try
            {
                fileOutputStream = new FileOutputStream(destinationFile);
            }
            catch (FileNotFoundException exception)
            {
                Log.w("FuelSDK", exception);
                continue;
            }

            URL sourceURL;

            try
            {
                sourceURL = new URL(sourcePath);
            }
            catch (MalformedURLException exception)
            {
                Log.w("FuelSDK", exception);
                // The output stream is opened before the URL is parsed, so every early exit from
                // here on must close it.
                close(fileOutputStream);
                continue;
            }

            HttpURLConnection urlConnection;

            try
            {
                urlConnection = (HttpURLConnection) sourceURL.openConnection();
                urlConnection.connect();
            }
            catch (IOException exception)
            {
                Log.w("FuelSDK", exception);
                close(fileOutputStream);
                continue;
            }

            InputStream inputStream = null;

            try
            {
                inputStream = urlConnection.getInputStream();
                int contentLength = urlConnection.getContentLength();
                int count;
                int totalBytesRead = 0;

                // Set only after the connection succeeds, so an index of -1 tells the listener the
                // transfer never started.
                item.mIndex = index;

                while ((count = inputStream.read(buffer)) != -1)
                {
                    fileOutputStream.write(buffer, 0, count);

                    totalBytesRead += count;

                    // getContentLength gives -1 when the length is unknown, so progress stays 0
                    // until the final forced update. Example: 512 of 2,048 bytes gives 0.25; the
                    // clamp covers servers that send more than they announced.
                    if (contentLength == -1)
                    {
                        item.mProgress = 0.0f;
                    }
                    else
                    {
                        item.mProgress = (float)totalBytesRead / (float)contentLength;
                        if (item.mProgress > 1.0f)
                        {
                            item.mProgress = 1.0f;
                        }
                    }

                    publishProgress(item);
                }

	        	/* Provide a 100% percent (completed) progress update
                 * before indicating the task has been completed */
                if (item.mProgress < 1.0f)
                {
                    item.mProgress = 1.0f;
                    publishProgress(item);
                }

                // Reached only when the whole stream was read; an IOException during the read
                // leaves a partial file with completed false.
                item.mCompleted = true;
            }
            catch (IOException exception)
            {
                Log.w("FuelSDK", exception);
            }
            finally
            {
                try
                {
                    // Runs on success and failure alike so the file handle is released for every
                    // started transfer.
                    fileOutputStream.close();
                }
                catch (IOException exception)
                {
                    Log.w("FuelSDK", exception);
                }

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException exception)
                    {
                        Log.w("FuelSDK", exception);
                    }
                }
            }
        }

        return downloadItems;
    }

    /**
     * Closes the output stream of an item that ends before its download starts.
     */
    private static void close(FileOutputStream fileOutputStream)
    {
        try
        {
            // A close failure is only logged; the caller moves on to the next item either way.
            fileOutputStream.close();
        }
        catch (IOException exception)
        {
            Log.w("FuelSDK", exception);
        }
    }

    @Override
    protected void onProgressUpdate(fueldownloaderitem... items) {

        if (mListener == null)
        {
            return;
        }

        // publishProgress is always called with a single item, so only the first element is used.
        mListener.onProgress(items[0]);
    }

    @Override
    protected void onPostExecute(fueldownloaderitem[] items) {

        if (mListener == null)
        {
            return;
        }

        // Receives the same array given to execute, with skipped and failed items included.
        mListener.onCompleted(items);
    }

}
