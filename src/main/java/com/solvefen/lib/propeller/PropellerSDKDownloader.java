/*
 * Downloads a list of URL and file pairs one after another on an AsyncTask background thread,
 * writing each response body to its file. Each item carries its own position, progress fraction
 * and completed flag, which doInBackground updates in place. Every progress change is published
 * and relayed on the UI thread to the listener's onProgress. When the task ends, the same array
 * goes to onCompleted with the outcome recorded on each item. An item that fails any check or I/O
 * step is logged and skipped, and the loop moves on to the next one.
 */
package com.solvefen.lib.propeller;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class PropellerSDKDownloader extends AsyncTask<PropellerSDKDownloader.PropellerSDKDownloaderItem,
                                               PropellerSDKDownloader.PropellerSDKDownloaderItem,
                                               PropellerSDKDownloader.PropellerSDKDownloaderItem[]>
{
    private static final int IO_STREAM_BUFFER_SIZE = 1*1024; // 1 Kb

    public static class PropellerSDKDownloaderItem
    {
        private String mSourceUrlPath;
        private File   mDestinationFile;
        private int    mIndex;
        private float  mProgress;
        private boolean mCompleted;

        public PropellerSDKDownloaderItem(String sourceUrlPath, File destinationFile)
        {
            mSourceUrlPath   = sourceUrlPath;
            mDestinationFile = destinationFile;

            // index stays -1 until this item's response stream is open, so -1 marks an item that
            // never began downloading. completed turns true only after the whole body has been
            // read.
            mIndex      = -1;
            mProgress   = 0.0f;
            mCompleted  = false;
        }

        public String sourceUrlPath()
        {
            return mSourceUrlPath;
        }

        public File destinationFile()
        {
            return mDestinationFile;
        }

        public int index()
        {
            return mIndex;
        }

        public float progress()
        {
            return mProgress;
        }

        public boolean completed()
        {
            return mCompleted;
        }
    }

    /**
     * Both callbacks default to doing nothing, so a subclass overrides only the ones it needs.
     */
    public static abstract class PropellerSDKDownloaderListener
    {
        public void onProgress(PropellerSDKDownloaderItem downloaderItem)
        {
        }

        public void onCompleted(PropellerSDKDownloaderItem... downloaderItems)
        {
        }
    }

    /**
     * When false, an existing destination file is left as it is and its item is skipped without a
     * download.
     */
    private boolean              mOverwrite;
    private PropellerSDKDownloaderListener mListener;

    public PropellerSDKDownloader(boolean overwrite, PropellerSDKDownloaderListener listener)
    {
        mOverwrite      = overwrite;
        mListener    = listener;
    }

    @Override
    protected PropellerSDKDownloaderItem[] doInBackground(PropellerSDKDownloaderItem... downloaderItems)
    {
        // A null array yields a null result, which onPostExecute hands to the listener's
        // onCompleted.
        if (downloaderItems == null) return null;

        String           sourceUrlPath;
        File             destinationFile;
        File             destinationDir;
        URL              url;
        HttpURLConnection connection;
        int              contentLength;
        InputStream      inputStream;
        FileOutputStream outputStream;
        int              bytesRead;
        int              totalBytesRead;

        // One buffer is allocated per task and reused for every item.
        byte buffer[] = new byte[IO_STREAM_BUFFER_SIZE];

        int index = -1;

        for (PropellerSDKDownloaderItem downloaderItem : downloaderItems)
        {
            // Counts every array position, skipped items included, so the index stored on an item
            // is its place in the caller's array.
            ++index;

            sourceUrlPath   = downloaderItem.mSourceUrlPath;
            destinationFile = downloaderItem.mDestinationFile;

            if (TextUtils.isEmpty(sourceUrlPath) || (destinationFile == null))
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid downloader source or destination path");

                continue;
            }

            // Handle destination file/folder
            if (destinationFile.exists())
            {
                // An existing directory at the destination passes through here; opening a
                // FileOutputStream on it later fails, which skips the item.
                if (destinationFile.isFile())
                {
                    if (!mOverwrite) continue;

                    if (!destinationFile.delete())
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to remove existing file");

                        continue;
                    }
                }
            }

            destinationDir = destinationFile.getParentFile();

            // Missing parent directories are created first; if mkdirs fails, the item is skipped
            // before any file is made.
            if (!destinationDir.exists() && !destinationDir.mkdirs())
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to create destination file parent directories");

                continue;
            }

            if (!destinationDir.canWrite())
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Parent directory is not writeable");

                continue;
            }

            try
            {
                destinationFile.createNewFile();
            }
            catch (IOException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);

                continue;
            }

            // Output stream
            try
            {
                outputStream = new FileOutputStream(destinationFile);
            }
            catch (FileNotFoundException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);

                continue;
            }

            // Launch URL connection
            try
            {
                url = new URL(sourceUrlPath);
            }
            catch (MalformedURLException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                // The stream opened above has already created or truncated the file, so it has to
                // be closed on every early exit from here on.
                close(outputStream);

                continue;
            }

            try
            {
                connection = (HttpURLConnection)url.openConnection();
                connection.connect();
            }
            catch (IOException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                close(outputStream);

                continue;
            }

            inputStream = null;

            // Download
            try
            {
                inputStream = connection.getInputStream();
                contentLength = connection.getContentLength();

                downloaderItem.mIndex = index;

                totalBytesRead = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1)
                {
                    // Write to the file
                    outputStream.write(buffer, 0, bytesRead);

                    // Update progress
                    totalBytesRead += bytesRead;

                    // With an unknown length (-1), progress stays 0 for every chunk. Otherwise it
                    // is bytes so far over the length, e.g. 1024 of 4096 gives 0.25, capped at 1
                    // in case the server sends more than it announced.
                    if (contentLength == -1)
                        downloaderItem.mProgress = 0.0f;
                    else
                    {
                        downloaderItem.mProgress = (float) totalBytesRead / (float) contentLength;

                        if (downloaderItem.mProgress > 1.0f)
                            downloaderItem.mProgress = 1.0f;
                    }

                    // Notify for progress update
                    publishProgress(downloaderItem);
                }

                // Ensures a final 1.0 is published, which matters when the length was unknown or
                // the body was shorter than announced.
                if (downloaderItem.mProgress < 1.0f) {
                    downloaderItem.mProgress = 1.0f;

                    publishProgress(downloaderItem);
                }

                // Reached only when the read loop ends at end of stream without an IOException.
                downloaderItem.mCompleted = true;
            }
            catch (IOException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
            }
            finally
            {
                // Both streams are closed whether the download finished or failed; the input
                // stream is still null if getInputStream threw.
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                }

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                    }
                }
            }
        }

        // Returns the caller's own array, so onCompleted sees every item, skipped ones included,
        // and has to check completed() on each.
        return downloaderItems;
    }

    /**
     * Closes the output stream of an item that ends before its download starts.
     */
    private static void close(FileOutputStream outputStream)
    {
        try
        {
            outputStream.close();
        }
        catch (IOException e)
        {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
        }
    }

    @Override
    protected void onProgressUpdate(PropellerSDKDownloaderItem... downloaderItems)
    {
        if (mListener == null) return;

        // publishProgress is only ever called with a single item, so only the first element is
        // read.
        mListener.onProgress(downloaderItems[0]);
    }

    @Override
    protected void onPostExecute(PropellerSDKDownloaderItem[] downloaderItems)
    {
        if (mListener == null) return;

        mListener.onCompleted(downloaderItems);
    }
}
