/*
 * Keeps a Unity game's save data as an ordered list of string key/value pairs and syncs it with
 * one Google Play Games snapshot. Unity fills the list with addPair, and after a sync event it
 * reads it back by index. synchronize and save start background tasks that open the snapshot, then
 * either load the serialized list from it or write the list to it. A sign-in notification and
 * Unity's readiness signal both gate the automatic refresh, and whichever arrives last triggers
 * the fetch. The connected flag, set only by a fetch that opened the snapshot, gates every save,
 * and a static flag in the task base class lets only one opener run at a time.
 */
package net.selnevel.rainbow.plugin.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.CommitSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;

public final class CloudInterface {
    /**
     * Timeouts are in seconds and bound each blocking await on the open, commit and
     * conflict-resolve calls; the retry limit caps the recursion in tryLoadDataFromSnapshot.
     */
    static final int CLOUD_QUERY_TIMEOUT_SECS = 30;
    static final int CLOUD_RESOLVE_TIMEOUT_SECS = 30;
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 100;
    static final int APPSTATE_INDEX = 0;

    // Set when a sign-in notification arrives; cloud data is only refreshed once Unity is ready.
    private static boolean googlePlayStateChanged = false;
    /**
     * Holds the last value from GPNotifySignIn and is read only when a refresh runs, to choose
     * between fetching and marking the cloud disconnected.
     */
    private static boolean currentlySignedIntoGPlay;
    /**
     * Set by UnityReadyForCloud and never cleared in this class, so every later sign-in
     * notification refreshes at once.
     */
    private static boolean unityReady;
    /**
     * A list rather than a map, so order is kept and a repeated key is stored as a second entry; a
     * successful load swaps in a new list instead of filling this one.
     */
    private static List<SimpleEntry<String,String>> s_map = new ArrayList<SimpleEntry<String,String>>();
    /**
     * Set by markEverLoadedFromSnapshot or after a snapshot opens without error; nothing in this
     * class resets it.
     */
    private static boolean s_hasEverLoadedSnapshot = false;

    /**
     * Gates saving: false until a fetch opens the snapshot, and set back to false when a refresh
     * finds the player signed out.
     */
    private static boolean s_cloudConnected = false;

    /**
     * The filename names the one snapshot used by both fetch and save; the description is written
     * into its metadata on each commit.
     */
    private static final String SNAPSHOT_DESCRIPTION = "SEGA";
    private static final String SNAPSHOT_FILENAME = "Sonic_Dash_SaveGame_1";

    /**
     * Used only in the completion log line; FromAppState is chosen whenever the snapshot yielded
     * no data, not because anything else was loaded.
     */
    private enum LoadedDataSource {
        FromSnapshot,
        FromAppState
    };

    public static boolean isCloudConnected () {
        return s_cloudConnected;
    }

    /**
     * Empties the list in place; a save with an empty list aborts, so clearing never erases the
     * cloud copy.
     */
    public static void clearCloudData() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** Clear Cloud Data - Mapping cleared.");
        s_map.clear();
    }

    /**
     * Appends without checking for an existing key, so adding the same key twice leaves two
     * entries in that order.
     */
    public static void addPair(String key, String value) {
        s_map.add(new SimpleEntry<String, String>(key, value));
    }

    /**
     * Starts a fetch without checking currentlySignedIntoGPlay, unlike refreshCloudState; if
     * another opener task is running, the request is dropped.
     */
    public static void synchronize() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** synchronize");
        fetchCloudData();
    }

    /**
     * Returns before anything is written, and the outcome of the background save is only logged,
     * never reported to Unity.
     */
    public static void save() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** save");
        saveCloudData();
    }

    public static void markEverLoadedFromSnapshot() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "mark ever loaded from snapshot");
        s_hasEverLoadedSnapshot = true;
    }

    /**
     * Unity reads the data as indexes 0 to size minus 1; a fetch that finishes between these calls
     * replaces the list, so the size can change mid-read.
     */
    public static int getHashmapSize() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "getHashmapSize = " + s_map.size());
        return s_map.size();
    }

    /**
     * An index outside 0 to size minus 1 throws IndexOutOfBoundsException from the list.
     */
    public static String getHashmapKey(int i) {
        return s_map.get(i).getKey();
    }

    public static String getHashmapValue(int i) {
        return s_map.get(i).getValue();
    }

    /**
     * Records the new sign-in state before deciding, so a refresh that runs later still sees the
     * latest value.
     */
    public static void GPNotifySignIn(boolean signedIn) {
        // Stays true until Unity is ready and the cloud data has been refreshed.
        googlePlayStateChanged = true;
        currentlySignedIntoGPlay = signedIn;

        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** GPNotifySignIn called");

        if (unityReady) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Unity ready, refreshing cloud data now");
            refreshCloudState();
        } else {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Unity NOT ready, cloud data will not be refreshed at this time");
        }
    }

    /**
     * Clears the pending flag before refreshing, so calling this again refreshes nothing until a
     * new sign-in notification arrives.
     */
    public static void UnityReadyForCloud() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** UnityReadyForCloud called");

        unityReady = true;

        if (googlePlayStateChanged) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Google play state changed is true, refreshing cloud data now");
            googlePlayStateChanged = false;
            refreshCloudState();
        } else {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Google play state changed is false, cloud data will not be refreshed at this time");
        }
    }

    /**
     * Signed in only starts a fetch, and the connected flag is set later in onFetchComplete;
     * signed out clears the flag at once, so later saves abort.
     */
    private static void refreshCloudState() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> refreshCloudState called.");
        if (currentlySignedIntoGPlay) {
            fetchCloudData();
        }
        else {
            s_cloudConnected = false;
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Cloud disconnected.");
        }
    }



    private static void fetchCloudData() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> fetchCloudData called.");

        // AsyncTask.execute is called from the main thread; the task cancels itself in
        // onPreExecute if another opener is running, so the fetch is skipped, not queued.
        new GetBestCloudData_Async().execute();
    }

    private static void saveCloudData() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> saveCloudData called.");

        // Shares the single-opener flag with fetches, so a save requested while a fetch runs is
        // dropped.
        new OpenAndSaveToSnapshot_Async().execute();
    }

    /**
     * The cloud is marked connected when data was loaded, or when the snapshot opened with none
     * (a first run), so a first-run device can save a new snapshot. A fetch that could not open it
     * (a timeout, a network error or an unresolved conflict) leaves the state as it was, so a list
     * that never loaded the cloud data cannot overwrite it. Unity is only told about a sync when
     * the load succeeded.
     */
    private static void onFetchComplete(boolean success, boolean snapshotOpened, LoadedDataSource source) {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> onFetchComplete called.");
        if (success) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "onFetchComplete: SUCCESS! (source=" + source.toString() + ").");
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "### Informing Unity! ###");
            // Sends the completion event to the Unity object named PlugIns, and Unity then reads
            // the refreshed list with getHashmapSize, getHashmapKey and getHashmapValue.
            UnityPlayer.UnitySendMessage("PlugIns", "EventCompletedGoogleSync", "");
        }
        else {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "onFetchComplete: NO CLOUD DATA FOUND (first run, or error).");
            // Example: success false with snapshotOpened true (an empty first-run snapshot)
            // reaches the line that marks the cloud connected; success false with snapshotOpened
            // false returns here.
            if (!snapshotOpened) {
                return;
            }
        }

        s_cloudConnected = true;
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Cloud connected.");
    }



    /**
     * Opens with the create flag set, so a missing snapshot is created, and blocks the calling
     * background thread for up to the query timeout; any exception becomes null, which callers
     * treat as a failed open.
     */
    private static OpenSnapshotResult OpenSnapshot() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> OpenSnapshotResult called.");
        OpenSnapshotResult result;

        try {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Opening snapshot '" + SNAPSHOT_FILENAME + "'...");

            result =
                Games.Snapshots.open(RainbowActivity.s_saveGameClient, SNAPSHOT_FILENAME, true)
                    .await(CLOUD_QUERY_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (Exception e) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot open EXCEPTION: " + e.getMessage());
            result = null;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private static boolean tryLoadDataFromSnapshot(OpenSnapshotResult result, int attempts) {
        // Starts as the opened snapshot; the conflict branch swaps in the chosen or resolved one
        // before loading.
        Snapshot snapshot = result.getSnapshot();
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> tryLoadDataFromSnapshot called.");

        boolean continueWithLoad = false;

        switch (result.getStatus().getStatusCode()) {
            case GamesStatusCodes.STATUS_OK:
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot stored for later use.");
                continueWithLoad = true;
                break;

            // continueWithLoad stays false, so the method returns false and nothing is loaded.
            case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
                // Snapshot is valid. The contents are not available (yet?)
                // Check back later to grab the contents
                break;

            case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
                // attempts counts resolve calls across the recursion and starts at 0 from both
                // call sites.
                attempts++;

                // Need to resolve a savegame conflict.
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Savegame Conflict. Keeping the most recently saved.");



                Snapshot conflictSnapshot = result.getConflictingSnapshot();
                Snapshot mySnapshot =  result.getSnapshot();

                long conflictTime = conflictSnapshot.getMetadata().getLastModifiedTimestamp();
                long myTime =  mySnapshot.getMetadata().getLastModifiedTimestamp();

                // A tie goes to the local copy; for example, both timestamps 1000 keeps
                // mySnapshot.
                if (myTime >= conflictTime) {
                    // My snapshot is the same or more recent than the server copy - save my data.
                    snapshot = mySnapshot;
                } else {
                    // Their snapshot is more recent than mine - force save that instead.
                    snapshot = conflictSnapshot;
                }



                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Attempting Resolve:");

                // resolveConflict yields a fresh open result, which may itself report another
                // conflict; that result is passed back into this method.
                OpenSnapshotResult res =
                    Games.Snapshots.resolveConflict(
                        RainbowActivity.s_saveGameClient, result.getConflictId(), snapshot
                    ).await(CLOUD_RESOLVE_TIMEOUT_SECS, TimeUnit.SECONDS);

                if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                    // Conflict resolved and saved. Load snapshot data and continue with load.
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Conflicts successfully resolved!");
                    snapshot = res.getSnapshot();
                    continueWithLoad = true;
                } else {
                    // Conflict failed to resolve, try again. There is a maximum retry check.
                    if (attempts < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                        return tryLoadDataFromSnapshot(res, attempts);
                    } else {

                        // Conflict could not be resolved within the retry limit.
                        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Could not resolve snapshot conflicts");
                        // This runs on the background worker, and a toast is shown from the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(RainbowActivity.s_appContext,
                                            "Could not resolve snapshot conflicts",
                                            Toast.LENGTH_LONG).show();
                            }
                        });

                        continueWithLoad = false;
                    }
                }

                break;

            default: {
                // Some other error occurred during load.
                continueWithLoad = false;
                break;
            }

        }


        // The loaded flag and the EventHasLoadedFromSnapshot message go out before parsing, so
        // Unity hears them even when deserialization then fails.
        if (continueWithLoad) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "continueWithLoad reached.");
            s_hasEverLoadedSnapshot = true;
            UnityPlayer.UnitySendMessage("PlugIns", "EventHasLoadedFromSnapshot", "");
            return loadDataFromOpenSnapshot(snapshot);
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean loadDataFromOpenSnapshot(Snapshot snapshot) {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> loadDataFromOpenSnapshot called.");
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Will try to read bytes from the snapshot...");

        boolean gotDataFromSnapshot = false;

        try {
            SnapshotContents cont = snapshot.getSnapshotContents();

            if (cont != null) {
                byte[] tempBuf = cont.readFully();

                ByteArrayInputStream in = new ByteArrayInputStream(tempBuf);
                // Only the ArrayList, SimpleEntry and String classes are resolved, and any other
                // class or a proxy throws InvalidClassException; that is caught below and leaves
                // s_map unchanged. An empty or corrupt stream header fails in this constructor and
                // lands in the outer IOException catch.
                ObjectInputStream is = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(ArrayList.class.getName())
                                && !name.equals(SimpleEntry.class.getName())
                                && !name.equals(String.class.getName())) {
                            throw new InvalidClassException(name, "Unexpected class in snapshot data");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in snapshot data");
                    }
                };
                try {
                    // The cast checks only that the object is a List, not the entry types, and a
                    // success replaces the shared list that the Unity getters read.
                    s_map = (List<SimpleEntry<String, String>>)is.readObject();
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "s_map size is now: " + s_map.size());
                    gotDataFromSnapshot = true;
                } catch (Exception e) {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Error converting the read bytes to a map: " + e.getMessage());
                }
                // Reached after both a successful and a failed parse, since the inner catch
                // absorbs read errors.
                is.close();
                in.close();
            } else {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot contents were null. Was this snapshot just opened? Has it already been comitted?");
            }
        } catch (IOException e) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Error while reading Snapshot: " + e.getMessage());
        }

        return gotDataFromSnapshot;
    }


    /**
     * sSnapshotOpen is static, so fetch and save tasks share it; it is checked and changed only in
     * onPreExecute and onPostExecute, which run on the main thread. A task cancelled here never
     * set the flag, and a cancelled task gets onCancelled instead of onPostExecute, so the running
     * task is the one that clears it.
     */
    private static abstract class SnapshotOpenerTask extends AsyncTask<Void, Void, Boolean> {
        static boolean sSnapshotOpen = false;

        @Override
        protected void onPreExecute() {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> SnapshotOpenerTask called.");

            if (sSnapshotOpen) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "- Aborting snapshot open: a snapshot opener is already running.");
                this.cancel(true);
            }
            else {
                sSnapshotOpen = true;
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            sSnapshotOpen = false;
            super.onPostExecute(success);
        }
    }

    static class GetBestCloudData_Async extends SnapshotOpenerTask {
        /**
         * Both fields are set in doInBackground and read in onPostExecute to pick the log source
         * and decide whether the cloud counts as connected.
         */
        boolean gotDataFromSnapshot = false;
        /** Whether the snapshot opened; one that opened without data is a first run. */
        boolean snapshotOpened = false;

        @Override
        protected Boolean doInBackground(Void... x) {
            Boolean loadedDataOk = false;

            gotDataFromSnapshot = false;

            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> GetBestCloudData_Async called");

            try {

                OpenSnapshotResult result = OpenSnapshot();

                // A null result (an exception while opening) leaves snapshotOpened false, so
                // onFetchComplete leaves the connected state as it was.
                if (result == null) {
                    return loadedDataOk;
                }

                com.google.android.gms.common.api.Status status = result.getStatus();

                // A null status skips both branches, so nothing loads and the result is false.
                if (status != null) {
                    if (status.isSuccess()) {
                        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "GP Snapshot loaded successfully...");
                        snapshotOpened = true;

                        gotDataFromSnapshot = tryLoadDataFromSnapshot(result, 0);
                    } else {
                        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Error while opening Snapshot: " + result.getStatus().getStatusCode());
                        // Error occured opening Snapshot, however Snapshot exists and has data,
                        // Conflict is reported but we should still try to load data.
                        if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Conflict detected - Attempting to load and resolve conflict");

                            gotDataFromSnapshot = tryLoadDataFromSnapshot(result, 0);
                        }
                    }
                }

                if (gotDataFromSnapshot) {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "GP Savegame Data loaded from Snapshot OK.");
                }

                loadedDataOk = gotDataFromSnapshot;
            } catch (Exception e) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Exception Loading Savegame Data from Snapshot");
            }

            return loadedDataOk;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // super runs first, so the single-opener flag is cleared before the completion
            // handling and its Unity message.
            super.onPostExecute(success);

            LoadedDataSource source;
            if (gotDataFromSnapshot) source = LoadedDataSource.FromSnapshot;
            else                     source = LoadedDataSource.FromAppState;

            onFetchComplete(success, snapshotOpened, source);
        }
    }

    private static class OpenAndSaveToSnapshot_Async extends SnapshotOpenerTask
    {
        @Override
        protected Boolean doInBackground(Void... x) {
            Boolean dataSavedCorrectly = false;

            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> OpenAndSaveToSnapshot_Async called");
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Beginning Save to Snapshot...");

            // Both guards run before any network call: a disconnected cloud aborts first, then an
            // empty list, so a list that never loaded cloud data cannot replace it.
            if (!s_cloudConnected) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save aborted: cloud disconnected.");
                return dataSavedCorrectly;
            }

            if (s_map.isEmpty()) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save aborted: local map empty.");
                return dataSavedCorrectly;
            }

            // Next, use snapshot to see if available.
            OpenSnapshotResult result = OpenSnapshot();

            // An unresolved conflict or a failed open leaves no snapshot to write to; the next
            // fetch resolves it.
            if (result == null || !result.getStatus().isSuccess()) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save aborted: failed to open snapshot.");
                return dataSavedCorrectly;
            }



            // Create the new contents
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream output;

            try {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot opened. Trying to write to it...");

                output = new ObjectOutputStream(baos);
                // The whole list is written as one object, matching the reader's allowlist of
                // ArrayList, SimpleEntry and String.
                output.writeObject(s_map);

                Snapshot snapshot = result.getSnapshot();
                SnapshotContents contents = snapshot.getSnapshotContents();

                contents.writeBytes(baos.toByteArray());

                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription(SNAPSHOT_DESCRIPTION)
                    .build();

                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Attempting to Commit to snapshot:  " + s_map.size() + " pair entries." );
                // commitAndClose blocks up to the query timeout and closes the snapshot, so the
                // next save has to open it again.
                CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(RainbowActivity.s_saveGameClient, snapshot, metadataChange)
                    .await(CLOUD_QUERY_TIMEOUT_SECS, TimeUnit.SECONDS);

                if (commitResult.getStatus().isSuccess()) {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save SUCCESS, Commit finished. " + s_map.size() + " pair entries." );
                    dataSavedCorrectly = true;
                } else {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save FAILED, Commit failed. " + s_map.size() + " pair entries.");
                }

                output.close();
                baos.close();

            } catch (Exception e) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save: Failed to convert cloud data - " + e.getMessage());
                dataSavedCorrectly = false;
            }

            return dataSavedCorrectly;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }
    }
}
