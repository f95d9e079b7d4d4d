/*
 * Plain stand-in for the ad SDK's resource loader (the ad service is not rebuilt): the cache folder
 * of an ad, and the download of its creative into it from the ad service that the setting
 * "yodo1.ad_server" names, reported through the listener (code 0 when it is complete).
 */
package com.drateno.advert.adapter.kit;

import android.content.Context;

import com.drateno.advert.open.Yodo1Advert;
import com.drateno.b.e.a;
import com.drateno.b.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SDKFactory {

    public static final String AD_SERVER_PROPERTY = "yodo1.ad_server";

    private final String mAdName;
    private final a mListener;
    private final Context mContext;

    public SDKFactory(String adName, a listener, Context context) {
        mAdName = adName;
        mListener = listener;
        mContext = context;
    }

    public static File cacheDir(Context context, String adName) {
        return new File(context.getCacheDir(), "yodo1/" + adName);
    }

    /** Downloads the ad's creative into its cache folder and returns the folder. */
    public File getResourceDir() throws IOException {
        File dir = cacheDir(mContext, mAdName);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        String url = System.getProperty(AD_SERVER_PROPERTY) + "/ads/" + mAdName + "/creative?appKey="
                + URLEncoder.encode(String.valueOf(Yodo1Advert.getAppKey()), "UTF-8");
        File file = new File(dir, "creative.mp4");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                // a failed download ends with the service's status as its code
                mListener.onFinish(connection.getResponseCode(), file.getPath());
                return dir;
            }
            long total = connection.getContentLengthLong();
            mListener.onStart(0, true, total, new e_2(), total);
            long completed = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; completed += n) out.write(buffer, 0, n);
            }
            mListener.onProgress(0, 100, completed, completed);
            mListener.onFinish(0, file.getPath());
        } finally {
            connection.disconnect();
        }
        return dir;
    }
}
