/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final String mName;
    final long mLastModified;
    /** The saved version this copy was opened at. */
    final int mVersion;
    private final SnapshotContents mContents;

    Snapshot(String name, byte[] bytes, long lastModified, int version) {
        mName = name;
        mLastModified = lastModified;
        mVersion = version;
        mContents = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata() {
            @Override
            public long getLastModifiedTimestamp() {
                return mLastModified;
            }
        };
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
