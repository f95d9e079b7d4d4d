/*
 * Static helpers that copy, move, touch and read files, and copy Android assets into files. Each
 * one opens its streams, hands the transfer to IOUtils and closes the streams in a finally block,
 * so they are released even when the transfer throws.
 */
package net.selnevel.gowrap.io.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class FileUtils {

    private FileUtils() {}

    public static void copy(File src, File dst) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Deletes the source only after copy returns, so a failed copy throws before the source is
     * removed.
     */
    public static void move(File src, File dst) throws IOException {
        copy(src, dst);
        src.delete();
    }

    public static void touch(File dst) throws IOException {
        FileOutputStream out = null;

        try {
            // Opened for append, so a missing file is created and an existing one keeps its
            // contents; only its timestamp changes.
            out = new FileOutputStream(dst, true);
        } finally {
            IOUtils.closeQuietly(out);
        }
        dst.setLastModified(System.currentTimeMillis());
    }

    public static void copyFromAsset(
            Context context,
            String srcAssetPath,
            File dstFile)
                    throws IOException {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dstFile);
            IOUtils.assetCopy(context, srcAssetPath, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static String toString(File file, String charset)
            throws IOException {
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            // The whole stream is read into the string before the finally block closes it.
            return IOUtils.toString(in, charset);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void gzipCopyFromAsset(
            Context context,
            String srcAssetPath,
            File dstFile)
                    throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(srcAssetPath);

            // Decompression and compression are chosen separately from each name's suffix. For
            // example, asset data.json.gz copied to data.json is written as plain text, while
            // copying it to data.json.gz decompresses and then recompresses it.
            if (srcAssetPath.endsWith(".gz")) {
                in = new GZIPInputStream(in);
            }

            // If opening the destination throws, the already opened asset stream is still closed
            // by the finally block.
            out = new FileOutputStream(dstFile);

            if (dstFile.getName().endsWith(".gz")) {
                out = new GZIPOutputStream(out);
            }

            IOUtils.copy(in, out);
            // Closing a GZIPOutputStream writes the gzip trailer, so a failure to write it is
            // thrown here rather than dropped by closeQuietly.
            out.close();
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }
}
