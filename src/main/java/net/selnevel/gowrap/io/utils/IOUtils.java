package net.selnevel.gowrap.io.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: copy, closeQuietly and toString come from commons-io; assetCopy is added.
 */
public final class IOUtils extends org.apache.commons.io.IOUtils {

    public static void assetCopy(Context context, String assetPath, OutputStream out) throws IOException {
        InputStream in = context.getAssets().open(assetPath);
        try {
            copy(in, out);
        } finally {
            closeQuietly(in);
        }
    }
}
