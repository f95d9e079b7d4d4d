/*
 * Plain stand-in for Google Play services (a host that no machine here has): only the members the
 * code calls. One local player is signed in once a client connects; snapshots, scores and
 * achievement steps are kept in memory for the process.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Snapshots kept by name: an open reads back what the last commit wrote. A commit made from a copy
 * opened before another commit (say, on another device) is kept as a conflict: the next open
 * reports it, with the saved and the conflicting copy, until resolveConflict saves one.
 */
public class Snapshots {
    private final Map<String, Snapshot> mSaved = new HashMap<String, Snapshot>();
    private final Map<String, Snapshot> mConflicts = new HashMap<String, Snapshot>();

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        Snapshot saved = mSaved.get(fileName);
        if (saved == null && createIfNotFound) saved = new Snapshot(fileName, new byte[0], 0, 0);
        int code = !client.isConnected() ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED
                : saved == null ? GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE
                : mConflicts.containsKey(fileName) ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK;
        Snapshot snapshot = (saved != null && client.isConnected()) ? copy(saved) : null;
        Snapshot conflict = (code == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) ? copy(mConflicts.get(fileName)) : null;
        return new PendingResult<OpenSnapshotResult>(openResult(code, snapshot, conflict, fileName));
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        if (!client.isConnected() || mConflicts.remove(conflictId) == null) {
            return new PendingResult<OpenSnapshotResult>(openResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null));
        }
        Snapshot saved = save(conflictId, snapshot);
        return new PendingResult<OpenSnapshotResult>(openResult(GamesStatusCodes.STATUS_OK, copy(saved), null, null));
    }

    /**
     * The change is never read here, so a description set on it does not reach the saved
     * snapshot's metadata, unlike Play Games, which applies the metadata change when it commits.
     */
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        final Status status = new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        if (client.isConnected()) {
            Snapshot saved = mSaved.get(snapshot.mName);
            if (saved != null && saved.mVersion != snapshot.mVersion) {
                mConflicts.put(snapshot.mName, new Snapshot(snapshot.mName, read(snapshot), System.currentTimeMillis(), snapshot.mVersion));
            } else {
                save(snapshot.mName, snapshot);
            }
        }
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private Snapshot save(String name, Snapshot snapshot) {
        Snapshot saved = mSaved.get(name);
        Snapshot next = new Snapshot(name, read(snapshot), System.currentTimeMillis(), saved == null ? 1 : saved.mVersion + 1);
        mSaved.put(name, next);
        return next;
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.mName, read(snapshot), snapshot.mLastModified, snapshot.mVersion);
    }

    private static byte[] read(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static OpenSnapshotResult openResult(int code, final Snapshot snapshot, final Snapshot conflict, final String conflictId) {
        final Status status = new Status(code);
        return new OpenSnapshotResult() {
            @Override
            public Snapshot getSnapshot() {
                return snapshot;
            }

            @Override
            public Snapshot getConflictingSnapshot() {
                return conflict;
            }

            @Override
            public String getConflictId() {
                return conflictId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
    }
}
