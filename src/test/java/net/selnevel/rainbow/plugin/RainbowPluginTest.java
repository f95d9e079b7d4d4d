/*
 * Starts RainbowActivity under Robolectric, then calls the static entry points that Unity calls
 * and checks what comes back. Results are read from the log kept by UnityPlayer.messages(), where
 * element 1 of each entry is the method name and element 2 is the payload. Push traffic goes to a
 * GameServers instance, which records each request by path and whether it was accepted. Static
 * plugin state, the message log and the Play services objects carry over between tests. For that
 * reason, leaderboard scores are cleared before each test, and counts are compared before and
 * after a call.
 */
package net.selnevel.rainbow.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import net.selnevel.rainbow.plugin.cloud.CloudInterface;
import net.selnevel.rainbow.plugin.push.PnoteUtil;
import net.selnevel.rainbow.plugin.social.GooglePlayInterface;
import net.selnevel.rainbow.plugin.social.SLSocialInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.GameServers;

/** The plugin as RainbowActivity starts it and Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class RainbowPluginTest {

    /**
     * The loop keeps overwriting found, so the payload of the latest message to that method is
     * returned, or null if there is none.
     */
    private static String lastMessage(String method) {
        String found = null;
        for (String[] m : UnityPlayer.messages()) if (m[1].equals(method)) found = m[2];
        return found;
    }

    /**
     * Because earlier calls stay in the log, tests compare counts taken before and after a call to
     * see whether that call sent anything.
     */
    private static int count(String method) {
        int found = 0;
        for (String[] m : UnityPlayer.messages()) if (m[1].equals(method)) found++;
        return found;
    }

    /** The push service stand-in, with the game's app registered with it and the plugin pointed at it. */
    private static GameServers pushService() throws Exception {
        GameServers servers = new GameServers();
        // The app is registered with the id and secret from TokenMap, so requests signed with that
        // secret are marked accepted.
        servers.pushApp(TokenMap.GetPNoteAppId(), TokenMap.GetPNoteSecret());
        // This must be set before the activity starts, so that PnoteUtil sends its requests to
        // this server.
        System.setProperty(PnoteUtil.BASE_URL_PROPERTY, servers.baseUrl() + "/pnote/");
        return servers;
    }

    /**
     * Requests are sent off the test thread, so this polls every 50 ms for up to 10 s. It can
     * return an empty list, and a following get(0) then fails.
     */
    private static List<GameServers.Received> await(GameServers servers, String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (servers.received(path).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        return servers.received(path);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, where the plugin delivers its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play services keep their scores for the process; each test starts with an empty board. */
    @Before
    public void emptyTheBoards() {
        // mBestScores holds the best score sent per board, and a kept high score would stop later
        // sends.
        ReflectionHelpers.<Map<?, ?>>getField(Games.Leaderboards, "mBestScores").clear();
    }

    @Test
    public void startSignsInReportsToUnityAndRegistersForPush() throws Exception {
        GameServers servers = pushService();
        try {
            // setup takes the activity through create, start and resume, which starts sign-in.
            Robolectric.buildActivity(RainbowActivity.class).setup();
            GooglePlayInterface.SetUnityTargetActive();
            String auth = lastMessage("OnGameCenterAuthenticateComplete");
            // The payload is true, a newline and the player id; auth is passed as the failure
            // message so a wrong payload is shown.
            assertTrue(auth, auth.startsWith("true\n" + GooglePlayInterface.GPGetID()));
            // The push identity is the player id prefixed with gc-.
            assertEquals("gc-" + GooglePlayInterface.GPGetID(), PnoteUtil.PNoteGUID);

            // Signing in is enough to send a device registration carrying the same guid.
            GameServers.Received regist = await(servers, "/pnote/device/regist").get(0);
            assertEquals(PnoteUtil.PNoteGUID, regist.params.get("guid"));
            assertTrue("signed with the app's secret", regist.accepted);

            GooglePlayInterface.GPLogout();
            assertEquals("false", lastMessage("OnGameCenterAuthenticateComplete"));
            // Logging out sends false and empties the push guid.
            assertEquals("", PnoteUtil.PNoteGUID);
        } finally {
            servers.stop();
        }
    }

    @Test
    public void globalsOpenUrlsUseTheClipboardAndLogToUnity() {
        // The URL has an encoded space, and it is handed over decoded as Level 5.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("rainbow://open/Level%205"));
        RainbowActivity activity = Robolectric.buildActivity(RainbowActivity.class, launch).setup().get();
        // the launch URL is handed over once
        assertEquals("rainbow://open/Level 5", SLGlobal.GetStoredURL());
        // The second read gives an empty string, not the URL again.
        assertEquals("", SLGlobal.GetStoredURL());
        SLGlobal.OpenURL("https://example.org/news");
        // OpenURL leaves the game through an ACTION_VIEW intent.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        SLGlobal.OpenURLInGameWebView("https://example.org/help");
        // The in-game WebView is only added after the posted work runs.
        idle();
        WebView shown = null;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Every child of the content view is checked, and the last WebView found is kept.
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof WebView) shown = (WebView) content.getChildAt(i);
        assertEquals("https://example.org/help", shadowOf(shown).getLastLoadedUrl());
        assertTrue(new java.io.File(SLGlobal.FindWallpaperSaveDir()).isDirectory());

        SLGlobal.CopyToClipboard("code-42");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(SLGlobal.IsConnected());
        SLGlobal.LogToUnityDebugMenu("hello");
        assertEquals("hello", lastMessage("NativeLogToDebugMenu"));
        // a device that keeps its id from the app gives none
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals(null, SLGlobal.GetDeviceIMEI());
    }

    @Test
    public void grantedPermissionIsAnsweredToUnityAtOnce() {
        Activity activity = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        // The permission is granted before asking, so the answer should come without idling the
        // looper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SLPermissionsManager.RequestPermission(activity, Manifest.permission.CAMERA, false);
        String answer = lastMessage("PermissionRequestCallbackFromNative");
        assertTrue(answer, answer != null && !answer.equals("Error creating a result"));
    }

    @Test
    public void permissionsAskedByCodeAreAnsweredWithTheirCodes() {
        Activity activity = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        // Permissions are requested by the codes 1 and 5, and the asking fragment only appears
        // after idle.
        SLPermissionsManager.RequestPermissions(activity, new int[] {1, 5}, true);
        idle();
        // the device asks the player, who allows the camera and refuses the microphone for good
        Fragment asking = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) asking = fragment;
        // The result is delivered straight to the fragment, as the system would deliver it.
        asking.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The code of the refused permission, 5, goes to the settings-dialog callback.
        assertEquals("5", lastMessage("DialogAppSettingsRequestCallbackFromNative"));
        // Each code is followed by a colon, its result (0 for PERMISSION_GRANTED, -1 for
        // PERMISSION_DENIED) and a comma, so the text ends with a comma.
        assertEquals("1:0,5:-1,", lastMessage("PermissionRequestCallbackFromNative"));
        SLPermissionsManager.OpenPermissionSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this package only.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void cloudSaveIsWrittenToTheSnapshotAndReadBack() throws Exception {
        // AsyncTasks run inline on the calling thread, and idle then delivers their main-thread
        // callbacks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(RainbowActivity.class).setup();
        CloudInterface.UnityReadyForCloud();
        idle();
        assertTrue(CloudInterface.isCloudConnected());
        // Pairs left by earlier tests are removed first.
        CloudInterface.clearCloudData();
        CloudInterface.addPair("coins", "5");
        CloudInterface.addPair("level", "3");
        // another device, on the same save, opens it now and commits after this one
        String save = ReflectionHelpers.getStaticField(CloudInterface.class, "SNAPSHOT_FILENAME");
        // Opening the same snapshot before this device saves sets up the conflict when it commits
        // later.
        Snapshot other = Games.Snapshots.open(RainbowActivity.s_saveGameClient, save, true).await(1, TimeUnit.SECONDS).getSnapshot();
        CloudInterface.save();
        idle();

        // a sync replaces what the game holds with what was saved
        CloudInterface.addPair("unsaved", "1");
        int synced = count("EventCompletedGoogleSync");
        CloudInterface.synchronize();
        idle();
        assertEquals(synced + 1, count("EventCompletedGoogleSync"));
        assertEquals(2, CloudInterface.getHashmapSize());
        // Pairs keep the order they were added in, so coins is at index 0.
        assertEquals("coins", CloudInterface.getHashmapKey(0));
        assertEquals("5", CloudInterface.getHashmapValue(0));

        // the other device's later save conflicts with this one; the later one is kept
        Thread.sleep(10);
        ArrayList<SimpleEntry<String, String>> theirs = new ArrayList<>(List.of(new SimpleEntry<>("coins", "9")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The other device writes a Java-serialized list of entries, the form the sync has to read
        // back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(theirs);
        }
        other.getSnapshotContents().writeBytes(bytes.toByteArray());
        Games.Snapshots.commitAndClose(RainbowActivity.s_saveGameClient, other, null);
        CloudInterface.synchronize();
        idle();
        // The later save wins completely: one pair, coins at 9.
        assertEquals(1, CloudInterface.getHashmapSize());
        assertEquals("9", CloudInterface.getHashmapValue(0));

        // a fetch that cannot reach the cloud leaves it disconnected, so no save overwrites what it never loaded
        CloudInterface.GPNotifySignIn(false);
        // Disconnecting between sign-out and sign-in makes the fetch fail.
        RainbowActivity.s_saveGameClient.disconnect();
        CloudInterface.GPNotifySignIn(true);
        idle();
        assertFalse(CloudInterface.isCloudConnected());
        // The client is static and shared, so it is reconnected for later tests.
        RainbowActivity.s_saveGameClient.connect();
    }

    @Test
    public void scoresAchievementsAndTheFriendsLeaderboardReachUnity() {
        Activity activity = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        GooglePlayInterface.SetUnityTargetActive();
        GooglePlayInterface.GPSendScore(1200, true, false);
        idle();
        assertEquals("true", lastMessage("OnGameCenterSendScoreComplete"));
        // a lower score than the one recorded is not sent
        int sent = count("OnGameCenterSendScoreComplete");
        // 800 is below the recorded 1200, so no completion message is sent.
        GooglePlayInterface.GPSendScore(800, true, false);
        idle();
        assertEquals(sent, count("OnGameCenterSendScoreComplete"));

        // friends' scores, ranked, in the text Unity reads: id, name, score, source, picture
        twoFriendsOnTheBoard();
        SLSocialInterface.RefreshLeaderboard("weekly", 10);
        idle();
        String me = GooglePlayInterface.GPGetID();
        // The payload is the board name and the entry count, then for each entry its id, name,
        // score, source gc and an empty picture, each ended by a newline. Entries are ranked by
        // score: 1500, 1200, 900.
        assertEquals("weekly\n3\nf1\nFriend One\n1500\ngc\n\n" + me + "\nLocal Player\n1200\ngc\n\nf2\nFriend Two\n900\ngc\n\n",
                lastMessage("OnRefreshSuccess"));
        // the same board is refreshed again only once Unity is done with it
        int refreshed = count("OnRefreshSuccess");
        SLSocialInterface.RefreshLeaderboard("weekly", 10);
        idle();
        // A refresh asked for before RefreshLeaderboardFinished sends nothing.
        assertEquals(refreshed, count("OnRefreshSuccess"));
        SLSocialInterface.RefreshLeaderboardFinished("weekly");
        SLSocialInterface.RefreshLeaderboard("weekly", 10);
        idle();
        assertEquals(refreshed + 1, count("OnRefreshSuccess"));
        // a score past the range of an int ranks too
        Games.Leaderboards.friendScore("f3", "Friend Three", ReflectionHelpers.getStaticField(GooglePlayInterface.class, "LEADERBOARD_ID"), 3000000000L);
        SLSocialInterface.RefreshLeaderboardFinished("weekly");
        SLSocialInterface.RefreshLeaderboard("weekly", 10);
        idle();
        assertTrue(lastMessage("OnRefreshSuccess").startsWith("weekly\n4\nf3\nFriend Three\n3000000000\n"));

        // achievements: the first update loads them; then steps count up and a standard one unlocks
        Games.Achievements.define("first_rainbow", false);
        Games.Achievements.define("rainbows", true);
        // The first update returns false and starts loading, and the load reports an empty
        // payload.
        assertFalse(SLSocialInterface.SetAchievementProgress("rainbows", 5));
        idle();
        assertEquals("", lastMessage("OnAndroidAchievementsFetched"));
        assertTrue(SLSocialInterface.SetAchievementProgress("rainbows", 5));
        // After 5 steps, sending 3 is still accepted.
        assertTrue(SLSocialInterface.SetAchievementProgress("rainbows", 3));
        // Zero progress, like an unknown id below it, is refused.
        assertFalse(SLSocialInterface.SetAchievementProgress("rainbows", 0));
        assertTrue(SLSocialInterface.SetAchievementProgress("first_rainbow", 1));
        assertFalse(SLSocialInterface.SetAchievementProgress("no_such_rainbow", 1));
        assertTrue(Games.Achievements.isUnlocked("first_rainbow"));
        SLSocialInterface.LoadAchievements();
        idle();
        // The upper-case id finds the achievement defined in lower case, and its progress reads 5.
        assertEquals(5, SLSocialInterface.GetAchievementProgress("RAINBOWS"));
        SLSocialInterface.ViewAchievements();
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Friend One at 1500 and Friend Two at 900 on the game's leaderboard. */
    private static void twoFriendsOnTheBoard() {
        String board = ReflectionHelpers.getStaticField(GooglePlayInterface.class, "LEADERBOARD_ID");
        Games.Leaderboards.friendScore("f1", "Friend One", board, 1500);
        Games.Leaderboards.friendScore("f2", "Friend Two", board, 900);
    }

    @Test
    public void aNewScorePushesToTheFriendsItPasses() throws Exception {
        GameServers servers = pushService();
        try {
            Robolectric.buildActivity(RainbowActivity.class).setup();
            twoFriendsOnTheBoard();
            // 1200 passes Friend Two at 900 but not Friend One at 1500, so only gc-f2 gets a
            // message.
            GooglePlayInterface.GPSendScore(1200, false, true);
            idle();
            GameServers.Received message = await(servers, "/pnote/message/regist").get(0);
            assertEquals("gc-f2", message.params.get("receiver_guids"));
            assertTrue(message.accepted);
            // The pause leaves time for any extra message, and exactly one must have arrived.
            Thread.sleep(300);
            assertEquals(1, servers.received("/pnote/message/regist").size());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void sharesPushesToFriendsAndCountsALaunchFromAPush() throws Exception {
        GameServers servers = pushService();
        try {
            // These extras mark a launch from a push, with the message id m42.
            Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("launch", "fromPushNotif").putExtra("mid", "m42");
            Activity activity = Robolectric.buildActivity(RainbowActivity.class, launch).setup().get();
            SLGlobal.SLRequestNotificationPermissions();
            // The launch is counted with the push's mid once notification permissions are
            // requested.
            GameServers.Received counted = await(servers, "/pnote/message/counter").get(0);
            assertEquals("m42", counted.params.get("mid"));
            assertTrue(counted.accepted);

            SLSocialInterface.SendPushNotification("gc-f1,gc-f2", "I beat your score!");
            GameServers.Received message = await(servers, "/pnote/message/regist").get(0);
            assertEquals("gc-f1,gc-f2", message.params.get("receiver_guids"));
            assertEquals(PnoteUtil.PNoteGUID, message.params.get("sender_guid"));
            // The message text is sent URL-encoded.
            assertEquals("I beat your score!", URLDecoder.decode(message.params.get("message"), "UTF-8"));
            assertTrue(message.accepted);

            // a refusal without a body, as in an outage, ends the send quietly
            List<Throwable> crashes = new ArrayList<>();
            Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
            // Exceptions on background threads are collected, not thrown, so a crash in the
            // failing send shows up in the list.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            try {
                servers.failNext("/pnote/message/regist", 1);
                SLSocialInterface.SendPushNotification("gc-f1", "Again!");
                long end = System.currentTimeMillis() + 10000;
                while (servers.received("/pnote/message/regist").size() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
                Thread.sleep(300);
                assertEquals(List.of(), crashes);
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(before);
            }

            SLSocialInterface.SocialShareMessage("Rainbow", "Come and play");
            // The share goes through a chooser, and the actual share intent is carried in
            // EXTRA_INTENT.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Come and play", share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            servers.stop();
        }
    }
}
