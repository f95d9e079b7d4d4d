/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        mBytes = content.clone();
        return true;
    }
}
