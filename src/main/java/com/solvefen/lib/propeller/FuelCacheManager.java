/*
 * Serves web resources from a disk cache and fills that cache in the background. `load` hashes a
 * URL with md5 and looks it up in the in-memory `cacheEntries` map. A fresh file is returned as a
 * `WebResourceResponse`; otherwise `load` returns null and starts an async download, which writes
 * the file and adds the entry once the write succeeds. The map is saved by Java serialization to
 * `cachemap.dat` in the fuel directory: the constructor reads it back and `saveCacheMap` writes
 * it. Call `init` before `instance`, which returns null until then.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel.ERROR;
import static com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel.WARN;

@SuppressWarnings("WeakerAccess")
public class FuelCacheManager {

    /**
     * Subdirectory of the app's files dir that holds the cached files and `cachemap.dat`.
     */
    private static String FUEL_CACHED_DIR = "fuel";
    private static FuelCacheManager sInstance;
    /**
     * 7*24*60*60*1000 = 604,800,000 ms, the max age given to every entry `downloadAndStore`
     * creates.
     */
    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Keyed by the md5 of the URL, which is also the cached file's name, so one URL maps to one
     * file.
     */
    private Map<String, CacheEntry> cacheEntries = new HashMap<>();
    private File contentPath;

    @SuppressWarnings("unchecked")
    private FuelCacheManager(Activity activity) {
        contentPath = activity.getFilesDir();
        // Runs before `mkdirs`; on a first run the map file is absent, so the map stays empty.
        loadCacheMap();

        // Create dir if it doesn't already exist
        File fuelDir = new File(contentPath.getAbsolutePath() + "/" + FUEL_CACHED_DIR);
        // The return value is ignored, but `writeToFile` needs this directory to exist before a
        // download is stored.
        fuelDir.mkdirs();

    }

    private void loadCacheMap() {
        String path = contentPath.getAbsolutePath() + "/" + FUEL_CACHED_DIR + "/cachemap.dat";
        File cacheMapFile = new File(path);
        if (!cacheMapFile.exists()) {
            // Didn't have a map. Use the empty member var.
            return;
        }

        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        try {
            fileIn = new FileInputStream(path);
            objectIn = new ObjectInputStream(fileIn);
            Object obj = objectIn.readObject();
            // If reading fails with any of the exceptions caught below, `cacheEntries` keeps its
            // initial empty map.
            cacheEntries = (HashMap<String, CacheEntry>) obj;
        } catch (FileNotFoundException ex) {
            PropellerSDKUtil.log(ERROR, ex);
        } catch (OptionalDataException ex) {
            PropellerSDKUtil.log(ERROR, ex);
        } catch (IOException ex) {
            PropellerSDKUtil.log(ERROR, ex);
        } catch (ClassNotFoundException ex) {
            PropellerSDKUtil.log(ERROR, ex);
        } finally {
            // Closes the outer stream first, then `fileIn` in a nested finally so it is closed
            // even if `objectIn.close` throws. The else branch covers an `ObjectInputStream`
            // constructor failure, where only `fileIn` was opened.
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException ex) {
                    PropellerSDKUtil.log(WARN, ex);
                } finally {
                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (IOException ex) {
                            PropellerSDKUtil.log(WARN, ex);
                        }
                    }
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException ex) {
                    PropellerSDKUtil.log(WARN, ex);
                }
            }
        }

    }

    /**
     * Replaces the whole map file with the current map. Nothing in this class calls it, so entries
     * added since the last call are lost when the process ends.
     */
    public void saveCacheMap() {
        String path = contentPath.getAbsolutePath() + "/" + FUEL_CACHED_DIR + "/cachemap.dat";
        File cacheMapFile = new File(path);
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        try {
            fileOut = new FileOutputStream(cacheMapFile);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(cacheEntries);
        } catch (FileNotFoundException ex) {
            PropellerSDKUtil.log(ERROR, ex);
        } catch (IOException ex) {
            PropellerSDKUtil.log(ERROR, ex);
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException ex) {
                    PropellerSDKUtil.log(WARN, ex);
                } finally {
                    if (fileOut != null) {
                        try {
                            fileOut.close();
                        } catch (IOException ex) {
                            PropellerSDKUtil.log(WARN, ex);
                        }
                    }
                }
            } else if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                    PropellerSDKUtil.log(WARN, ex);
                }
            }
        }
    }

    /**
     * Only the first call builds the instance; later calls, even with another activity, are
     * ignored.
     */
    public static void init(Activity activity) {
        if (sInstance == null) {
            sInstance = new FuelCacheManager(activity);
        }
    }

    public static FuelCacheManager instance() {
        return sInstance;
    }

    /**
     * `fileName` is the md5 id from `load`, so the file lands at `<files>/fuel/<md5>`.
     */
    private void downloadAndStore(Context context, final String fileName, final String url, final String encoding) {
        final String filePath = contentPath.getAbsolutePath() + File.separator + FUEL_CACHED_DIR + File.separator +
                fileName;
        // Prepare the cache entry for update upon successful download
        final CacheEntry entry = new CacheEntry(url, fileName, "", encoding, ONE_WEEK, filePath);

        // The request is asynchronous and `load` has already returned null by the time it
        // completes, so a URL's first request is never served from cache.
        PropellerSDKUtil.getHttpClient(context, url).get(null, null, new AsyncCallback() {

            @Override
            public void onComplete(HttpResponse res) {
                byte[] responseBytes = res.getBody();
                // update mime type from response header
                Map<String, List<String>> headers = res.getHeaders();
                if (headers.containsKey("Content-Type")) {
                    // Only the first `Content-Type` value is used; it becomes the MIME type that
                    // `load` later serves.
                    String mimeType = headers.get("Content-Type").get(0);
                    // Just in case headers have key but value is null.
                    entry.mimeType = (mimeType == null ? "" : mimeType);
                } else {
                    entry.mimeType = "";
                }
                // The entry is registered only after its bytes are on disk, so a failed write
                // leaves the URL uncached.
                if (writeToFile(responseBytes)) {
                    cacheEntries.put(entry.fileName, entry);
                }
            }

            @Override
            public void onError(Exception e) {
                PropellerSDKUtil.log(ERROR, e, "HTTP AsyncCallback error");
            }

            // Overwrites the file at `entry.filePath`; returns true only after both write and
            // flush succeed.
            public boolean writeToFile(byte[] data) {
                File outputFile = new File(entry.filePath);
                FileOutputStream fileOutputStream = null;
                boolean success = false;
                try {
                    fileOutputStream = new FileOutputStream(outputFile);
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                    success = true;
                } catch (FileNotFoundException ex) {
                    PropellerSDKUtil.log(ERROR, ex);
                } catch (IOException ex) {
                    PropellerSDKUtil.log(ERROR, ex);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ex) {
                            PropellerSDKUtil.log(WARN, ex);
                        }
                    }
                }
                return success;
            }

        });
    }

    /**
     * Returns null, leaving the caller to fetch the resource itself, when the URL is empty,
     * uncached, stale, missing on disk or unreadable. Every miss except the unreadable case queues
     * a download.
     */
    public WebResourceResponse load(Context context, final String url, String mimeType, String encoding) {

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // The same URL always yields the same id, which serves as both the map key and the file
        // name.
        String id = PropellerSDKUtil.md5(url);

        CacheEntry entry = cacheEntries.get(id);
        if (entry != null) {
            // Check if cached file exists
            File cloneFile = new File(entry.filePath);
            if (cloneFile.exists()) {
                // Positive validation
                // Calculate cache age.
                long age = System.currentTimeMillis() - cloneFile.lastModified();
                if (age <= entry.maxAgeMillis) {
                    try {
                        Map<String,String> responseHeaders = new HashMap<>();
                        // CORS headers are added so a page can read the cached response across
                        // origins.
                        responseHeaders.put("Access-Control-Allow-Origin","*");
                        responseHeaders.put("Access-Control-Allow-Headers", "Content-Type");

                        // The opened `FileInputStream` is handed to the response, which the caller
                        // reads from.
                        return new WebResourceResponse(entry.mimeType, entry.encoding, 200, "OK",
                                responseHeaders, new FileInputStream(cloneFile));
                    } catch (FileNotFoundException ex) {
                        // delete cloneFile and remove entry from map
                        cloneFile.delete();
                        // Drops the entry and falls through to return null, but queues no
                        // download; the next `load` of this URL takes the no-entry path and
                        // fetches it.
                        cacheEntries.remove(id);
                        PropellerSDKUtil.log(ERROR, ex,
                                "Resource clone does not exist after positive validation");
                    }
                } else {
                    // Cached version is too old and must be re-downloaded
                    cloneFile.delete();
                    // The file and entry are removed before the download starts, so loads miss
                    // until the download finishes and its write succeeds.
                    cacheEntries.remove(id);
                    downloadAndStore(context, id, url, encoding);
                }
            } else {
                // Resource is not available locally even though entry exists. Need to re-fetch.
                cacheEntries.remove(id);
                // The entry is stale because its file is gone, so it is dropped and the file is
                // fetched again.
                downloadAndStore(context, id, url, encoding);
            }
        } else {
            // No entry. Need to fetch resource
            downloadAndStore(context, id, url, encoding);
        }
        // Every path that does not return a cached file ends here.
        return null;
    }

}
