/*
 * Downloads a localization file whose URL comes from the environment data, caches it through
 * storage, and reports the cached path by broadcast. setup starts a thread that polls the
 * environment every 200 ms while it still reports "default", then compares the URL's last path
 * segment with the stored name-to-path bundle and downloads only when no matching file exists.
 * getFileName replies from its own thread, first waiting on the isDownloading flag, then
 * broadcasting the first stored path as "fileName". Calling setup before getFileName lets the
 * reply include a fresh download.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.propeller.PropellerSDKUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class fuellocalization {

    private static fuellocalization sInstance = null;

    /**
     * Caps both the wait for the environment value and the wait for a download; at 200 ms per try,
     * each wait is bounded near four seconds.
     */
    private final int MAX_ATTEMPTS = 20;
    /**
     * Counts sleeps while the environment still reports "default"; nothing shown resets it.
     */
    private int attemptToDownload;
    /**
     * Counts waits in processRequestGetFileName; reset to 0 after each reply.
     */
    private int attemptToGetting;
    private int millisecondsToWait;

    /**
     * Volatile because it is written by the download thread and the downloader callback and read
     * by getFileName threads.
     */
    private volatile boolean isDownloading;

    private fuellocalization() {

        super();

        attemptToDownload = 0;
        attemptToGetting = 0;
        millisecondsToWait = 200;

        isDownloading = false;
    }

    public static fuellocalization sharedInstance() {

        // Created lazily on first call; later calls return the same instance.
        if (null == sInstance)
            sInstance = new fuellocalization();
        return sInstance;
    }

    public void setup() {
        // Set before the thread starts, so a getFileName right after setup waits for the download.
        isDownloading = true;
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadAndCacheFile();
            }
        });
        downloadThread.start();
    }

    private void downloadAndCacheFile() {

        // Raised again on each recursive retry, so it stays up until one of the branches below
        // clears it.
        isDownloading = true;

        // Needs the global fuelimpl instance to exist before setup runs.
        String localizationValue = (String) fuelimpl.globalFuelCore().getEnvironmentData().get(
                "localizationData");

        // Wait while the environment still reports the default value
        if ("default".equals(localizationValue) && attemptToDownload < MAX_ATTEMPTS) {
            try {
                Thread.sleep(millisecondsToWait);
            } catch (InterruptedException e) {
                isDownloading = false;
                return;
            }
            // Retries recurse on the same thread; an environment that stays "default" causes 20
            // sleeps, then the last branch logs and stops.
            attemptToDownload++;

            downloadAndCacheFile();
        } else if (!"default".equals(localizationValue) && attemptToDownload <= MAX_ATTEMPTS) {

            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Localization url : " +
                    localizationValue);

            // A null value also lands in this branch, since "default".equals(null) is false.
            if (localizationValue == null || localizationValue.isEmpty()) {

                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "There's no localization file to download");

                isDownloading = false;

                return;
            } else {

                // Get new updates file name
                String[] localizationTokens = localizationValue.split("/", -1);

                if (localizationTokens.length == 0) {
                    isDownloading = false;

                    return;
                }
                // The last "/" segment names the file, e.g. "a/b/fr.json" gives "fr.json"; it is
                // the key in the stored bundle.
                final String localizationFileName = localizationTokens[localizationTokens.length - 1];

                // Get previous cached file
                Bundle cacheLocalizationInfo = fuelstorage.sharedInstance().loadLocalizationData();

                if (cacheLocalizationInfo == null) {
                    isDownloading = false;
                    return;
                }

                // The stored bundle maps a file name to the absolute path of its cached copy.
                final String cacheFileLocation = (cacheLocalizationInfo.getString(localizationFileName));

                if (cacheFileLocation != null) {

                    File file = new File(cacheFileLocation);

                    if (file.exists() && file.isFile()) {

                        // A file that still exists under the same name counts as cached, so no
                        // download happens.
                        if (file.getName().equals(localizationFileName)) {

                            // Nothing to do
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Localization file " + localizationFileName + " is in the cache");
                            isDownloading = false;
                            return;
                        }
                    } else {
                        // Remove path in the user storage
                        cacheLocalizationInfo.remove(localizationFileName);

                        // A stale entry whose file is gone is dropped and persisted before the new
                        // download.
                        fuelstorage.sharedInstance().storeLocalizationData(cacheLocalizationInfo);
                    }
                }

                // A final reference so the anonymous listener can capture the bundle.
                final Bundle localizationInfo = cacheLocalizationInfo;

                fueldownloader.fuelDownloaderListener downloaderListener = new fueldownloader.fuelDownloaderListener() {

                    @Override
                    public void onCompleted( fueldownloader.fueldownloaderitem...items) {

                        if (items == null || items.length == 0) {
                            isDownloading = false;
                            return;
                        }

                        fueldownloader.fueldownloaderitem item = items[0];

                        // Check response
                        if (item.completed()) {

                            // Remove previous file in the cache
                            for (String previousName : localizationInfo.keySet()) {
                                // Files stored under other names are deleted before the bundle is
                                // emptied and persisted, so after success only one entry remains.
                                if (!previousName.equals(localizationFileName)) new File(localizationInfo.getString(previousName, "")).delete();
                            }
                            localizationInfo.clear();
                            fuelstorage.sharedInstance().storeLocalizationData(localizationInfo);

                            // and add the new one
                            localizationInfo.putString(localizationFileName, item.destinationFile().getAbsolutePath());
                            // Stored a second time so the single new name-to-path entry is what
                            // processRequestGetFileName reads.
                            fuelstorage.sharedInstance().storeLocalizationData(localizationInfo);

                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "New localization file " + localizationFileName + " cached");

                            isDownloading = false;
                            // and remove previous file from the cache, unless the new one was
                            // downloaded in its place

                            if (cacheFileLocation == null || cacheFileLocation.equals(item.destinationFile().getAbsolutePath()))
                                return;

                            File previousFile = new File(cacheFileLocation);
                            if (!previousFile.delete()) {
                                Log.d("Localization", "Problem cleaning up previous cached localization file");
                            }

                        } else {
                            // Fail downloading
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Problem downloading localization file to cache");

                            // Delete the item
                            File destFile = item.destinationFile();
                            // The partial file is removed so a later setup does not find it as a
                            // cached copy.
                            if (!destFile.delete()) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Problem cleaning up cached localization file partial");
                            }

                            isDownloading = false;

                        }
                    }
                };

                Activity activity = fuelimpl.getActivity();
                // Download localization file
                fuelutil.sharedInstance().downloadFile(activity, localizationValue, null, localizationFileName, downloaderListener);
            }
        } else if (attemptToDownload >= MAX_ATTEMPTS){
            // Error so stop trying
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Max attempts trying to get localization file");

            // Giving up only clears the flag; storage keeps whatever it held before.
            isDownloading = false;
        }
    }


    public boolean getFileName() {

        // Every call, including each retry from processRequestGetFileName, starts a new thread, so
        // the retries run one after another on fresh threads.
        Thread getFileNameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processRequestGetFileName();
            }
        });

        getFileNameThread.start();

        return true;
    }

    private boolean processRequestGetFileName() {

        // While a download is in progress, waits up to 20 times; after that, replies with whatever
        // storage holds.
        if (isDownloading && attemptToGetting < MAX_ATTEMPTS) {

            try {
                Thread.sleep(millisecondsToWait);
            } catch (InterruptedException e) {

                return false;
            }
            attemptToGetting++;

            return getFileName();
        } else {

            Map<String, Object> localizationMap = new HashMap<String, Object>();

            final Bundle localizationInfo = fuelstorage.sharedInstance().loadLocalizationData();
                if (localizationInfo == null)
                    localizationMap.put("fileName", null);
                else {
                    Map<String, Object> responseValues = PropellerSDKUtil.toMap(localizationInfo);
                    if (!responseValues.isEmpty()) {
                        // Uses the first entry; after a successful download the bundle holds just
                        // one.
                        HashMap.Entry<String,Object> entry = responseValues.entrySet().iterator().next();
                        localizationMap.put("fileName", entry.getValue());
                    } else {
                        localizationMap.put("fileName", null);
                    }
                }

            // A null "fileName" is sent when nothing is cached.
            fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED.toString(),
                    PropellerSDKUtil.toBundle(localizationMap));
            // Reset so the next request gets the full 20 waits again.
            attemptToGetting = 0;
            return true;
        }
    }

}
