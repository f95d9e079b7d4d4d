package com.solvefen.lib.fuelsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKActivity;
import com.solvefen.lib.propeller.PropellerSDKLocalNotificationReceiver;
import com.solvefen.lib.propeller.PropellerSDKNotificationActivity;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuellocalization;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelproduct;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebjsconnector;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelcloudmessageservice;
import com.solvefen.lib.fuelsdk.fuelmessaging.fuelmessageactivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.GameServers;
import standin.TransactionServer;

/**
 * The Fuel SDK's jobs as the game calls them, against the game-server stand-ins. The SDK is one
 * per process, so the game is started once and each test goes on from the state it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class FuelJobsTest {

    private static GameServers servers;
    private static TransactionServer transactions;
    private static Activity activity;
    private static final Map<String, Map<String, Object>> broadcasts = new HashMap<>();

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new GameServers();
        transactions = new TransactionServer(servers);
        String api = servers.fuelApiUrl();
        assertTrue(PropellerSDK.useDebugServers(servers.onlineSdkUrl(), api, api, api, api, transactions.url(), api));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers.stop();
        transactions.stop();
    }

    /** The game's start, as its activity makes it. */
    private static void game() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fuel.onCreate(activity);
        fuel.setup("game1", "secret1", true, true, true);
        fuelcompete.setup();
        fuelcompeteui.setup();
        fuelignite.setup();
        fueligniteui.setup();
        IntentFilter filter = new IntentFilter();
        for (fuelbroadcasttype type : fuelbroadcasttype.values()) filter.addAction(type.toString());
        LocalBroadcastManager.getInstance(activity).registerReceiver(new fuelbroadcastreceiver() {
            @Override
            public void onReceive(Context context, String action, Map<String, Object> eventData) {
                broadcasts.put(action, eventData);
            }
        }, filter);
        fuel.onResume(activity);
        waitFor(() -> !servers.received("/login").isEmpty() && fuel.instance().requestUserInfo()
                && broadcasts.containsKey(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO.toString())
                && broadcasts.get(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO.toString()).get("nickname") != null);
    }

    /** The next activity the game's activity started, as the instrumentation it runs with saw it. */
    private static Intent nextStarted() {
        Instrumentation own = ReflectionHelpers.getField(activity, "mInstrumentation");
        return ReflectionHelpers.callInstanceMethod(shadowOf(own), "getNextStartedActivity");
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pass(50);
        }
    }

    /** Lets the app's time pass, and a little real time for the network's answers to come in. */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The last request that reached the servers at the path. */
    private static GameServers.Received last(String pathPart) {
        List<GameServers.Received> found = servers.received(pathPart);
        return found.get(found.size() - 1);
    }

    /** Forgets the last broadcast of each type, so the next one can be waited for. */
    private static void forget(fuelbroadcasttype... types) {
        for (fuelbroadcasttype type : types) broadcasts.remove(type.toString());
    }

    private static Map<String, Object> awaitBroadcast(fuelbroadcasttype type) {
        waitFor(() -> broadcasts.containsKey(type.toString()));
        return broadcasts.get(type.toString());
    }

    private static String player() {
        return fuelstorage.sharedInstance().loadUserDetails().getString("userID");
    }

    /**
     * Robolectric gives each test method a new app with nothing stored, while the SDK is one per
     * process, so a game's session runs as one test: each job in turn, from the state the last
     * one left, as a player's session goes.
     */
    @Test
    public void aGameSessionRunsEachJob() throws Exception {
        game();
        setUpLogsInAndStartsTheEngineAndLocalization();
        userDetailsAreUpdatedAndAvatarsListed();
        matchResultIsSubmittedAndChallengesCounted();
        virtualGoodsAreListedThenConsumed();
        notificationsAreEnabledAndDisabledByType();
        dynamicsEngineRunsTheGamesCalls();
        localNotificationsAreScheduledOnPauseWhileEnabled();
        tournamentAlarmsPostNotificationsThatLaunchTheGame();
        pushTokenRegistersTheDevice();
        analyticsAndLocalizationReachTheGame();
        competeUiEndsInExitOrFailure();
        socialLoginRequestRelaunchesTheSdkWhenCompleted();
        pushMessageIsPostedAndItsTapLaunchesTheGame();
        igniteRunsTheGamesCallsAndProxiesTheEnginesRequests();
        analyticsAreCachedOfflineAndSentLater();
        aLapsedTokenIsRenewedAndTheRequestSentAgain();
    }

    /**
     * The SDK's screens opened without what they need finish at once, and a device without Wi-Fi
     * still gets its device id.
     */
    @Test
    public void whatALaunchOrTheDeviceLacksEndsNothingAbruptly() {
        PropellerSDKActivity bare = Robolectric.buildActivity(PropellerSDKActivity.class).create().get();
        assertTrue(bare.isFinishing());
        assertTrue(shadowOf(bare).getResultIntent().hasExtra(bare.getPackageName() + PropellerSDKActivity.INTENT_EXTRA_PSDK_RESULT));

        // a notification opened with no launch activity stored opens nothing
        ReflectionHelpers.setStaticField(PropellerSDKNotificationActivity.class, "mLaunchActivityClass", null);
        Activity opened = Robolectric.buildActivity(PropellerSDKNotificationActivity.class, new Intent().putExtra("title", "Rainbow")).setup().get();
        assertTrue(opened.isFinishing());
        assertEquals(null, shadowOf(opened).getNextStartedActivity());

        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(((android.app.Application) app).getBaseContext()))
                .removeSystemService(Context.WIFI_SERVICE);
        assertTrue(com.solvefen.lib.fuelsdk.fuelimpl.fuelutil.sharedInstance().getDeviceID(app).startsWith("g2_"));
        assertTrue(com.solvefen.lib.propeller.PropellerSDKUtil.getUID(app).startsWith("g2_"));
    }

    /** A product's engine page and the connector its script calls (fuelhost). */
    private static WebView engine(String productName) {
        for (fuelproduct product : fuelimpl.getProducts()) {
            if (product.getProductName().equals(productName)) return ReflectionHelpers.getField(product, "jsEngine");
        }
        throw new AssertionError("no " + productName + " product");
    }

    private static WebView engine() {
        return engine("dynamics");
    }

    private static fuelwebjsconnector fuelhost(WebView engine) {
        return (fuelwebjsconnector) shadowOf(engine).getJavascriptInterface("fuelhost");
    }

    private static fuelwebjsconnector fuelhost() {
        return fuelhost(engine());
    }

    private static String lastCall(WebView engine) {
        return String.valueOf(shadowOf(engine).getLastLoadedUrl());
    }

    /** The engine's page loads, InitEngine is called with the player, and the script answers ready. */
    private static void ready(WebView engine) {
        waitFor(() -> shadowOf(engine).getWebViewClient() != null);
        shadowOf(engine).getWebViewClient().onPageFinished(engine, "about:blank");
        waitFor(() -> lastCall(engine).startsWith("javascript:ExecMethod(\"InitEngine\""));
        assertTrue(lastCall(engine).contains(player()));
        fuelhost(engine).engineReady("{\"success\":true,\"uuid\":\"" + player() + "\"}");
    }

    /** The engine's script asks for the tournaments through the proxy; returns the answer handed back to it. */
    private static String proxied(WebView engine, String handlerId) {
        return proxied(engine, handlerId, "/games/game1/tournaments/presence", "{}", "{}");
    }

    /** The engine's script sends a GET of the Fuel API's path through the proxy; returns the answer handed back to it. */
    private static String proxied(WebView engine, String handlerId, String path, String data, String policy) {
        fuelhost(engine).makeRequest("{\"handlerID\":\"" + handlerId + "\",\"policy\":" + policy + ",\"request\":{\"method\":\"GET\",\"url\":\""
                + servers.fuelApiUrl() + path + "\",\"data\":" + data + "}}");
        waitFor(() -> lastCall(engine).startsWith("javascript:ExecMethod(\"RespondToRequest\", [\"" + handlerId + "\","));
        return lastCall(engine);
    }

    /** The device reports the game's process in the foreground or in the background. */
    private static void inBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), android.os.Process.myPid(), null);
        game.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
    }

    private static List<Notification> posted() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Play services delivers a push message to the game's listener service. */
    private static void deliverPush(String alert) {
        Intent message = new Intent().putExtra("from", "sender1").putExtra("customData", "{\"title\":\"Rainbow\"}")
                .putExtra("payload", "{\"grantooId\":\"faddface\",\"aps\":{\"alert\":\"" + alert + "\",\"badge\":1},\"deepLink\":{\"tournamentID\":\"t1\"}}");
        Robolectric.buildService(fuelcloudmessageservice.class, message).create().startCommand(0, 1);
    }

    private void pushMessageIsPostedAndItsTapLaunchesTheGame() {
        activity.getSystemService(NotificationManager.class).cancelAll();
        fuel.onPause(activity);
        inBackground(true);
        // the player turned push notifications off: a message posts nothing
        assertTrue(fuel.disableNotification(fuelnotificationtype.push));
        deliverPush("Muted");
        assertTrue(posted().isEmpty());
        assertTrue(fuel.enableNotification(fuelnotificationtype.push));
        assertTrue(fuel.instance().setNotificationIcon(android.R.drawable.star_on));
        deliverPush("Your turn");
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals("Your turn", shadowOf(notification).getContentText());
        assertEquals("Rainbow", shadowOf(notification).getContentTitle());

        tapLaunchesTheGame(notification, fuelmessageactivity.class);
    }

    /** The tap opens the notification's activity, which brings the game up; the game then hears of the launch. */
    private static void tapLaunchesTheGame(Notification notification, Class<? extends Activity> opens) {
        forget(fuelbroadcasttype.FSDK_BROADCAST_IMPLICIT_LAUNCH_REQUEST);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(opens.getName(), tap.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(opens, tap).setup().get();
        assertTrue(opened.isFinishing());
        assertEquals(activity.getClass().getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        inBackground(false);
        fuel.onResume(activity);
        assertEquals("starting", awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_IMPLICIT_LAUNCH_REQUEST).get("applicationState"));
    }

    private void tournamentAlarmsPostNotificationsThatLaunchTheGame() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        servers.openTournament("t2", now - 3600, now + 2 * 86400, "US");
        servers.openTournament("t3", now - 3600, now + 86400, "FR");
        // turning local notifications back on fetches the tournaments at once; the player's country's is the one shown
        forget(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO);
        assertTrue(fuel.disableNotification(fuelnotificationtype.local));
        assertTrue(fuel.enableNotification(fuelnotificationtype.local));
        String info = fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO.toString();
        waitFor(() -> broadcasts.get(info) != null && broadcasts.get(info).get("id") != null);
        assertEquals("t2", broadcasts.get(info).get("id"));

        // its end is announced by an alarm, whose receiver posts the notification while the game is in the background
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        PendingIntent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName().equals(PropellerSDKLocalNotificationReceiver.class.getName())) alarm = scheduled.operation;
        }
        activity.getSystemService(NotificationManager.class).cancelAll();
        fuel.onPause(activity);
        inBackground(true);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(posted().get(0)).getContentText().toString().startsWith("Tournament"));
        tapLaunchesTheGame(posted().get(0), PropellerSDKNotificationActivity.class);
    }

    private void igniteRunsTheGamesCallsAndProxiesTheEnginesRequests() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_IGNITE_ENGINE_LOADED);
        WebView ignite = engine("ignite");
        ready(ignite);
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_IGNITE_ENGINE_LOADED);

        assertTrue(fuelignite.instance().joinEvent("e1"));
        waitFor(() -> lastCall(ignite).equals("javascript:ExecMethod(\"JoinEvent\", [\"e1\"])"));
        assertTrue(fuelignite.instance().sendProgress(Map.of("kills", 3), List.of("e1")));
        waitFor(() -> lastCall(ignite).equals("javascript:ExecMethod(\"SendProgress\", [{\"kills\":3},[\"e1\"]])"));
        assertTrue(fuelignite.instance().getEvents(null));
        waitFor(() -> lastCall(ignite).equals("javascript:ExecMethod(\"GetEvents\")"));
        // the script's answer reaches the game as a broadcast
        forget(fuelbroadcasttype.FSDK_BROADCAST_IGNITE_EVENTS);
        fuelhost(ignite).sendResponse("{\"notification\":\"" + fuelbroadcasttype.FSDK_BROADCAST_IGNITE_EVENTS + "\",\"data\":{\"events\":[\"e1\"]}}");
        assertEquals(List.of("e1"), awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_IGNITE_EVENTS).get("events"));

        // the engine's own request goes out through the proxy, and its answer comes back to the script
        int before = servers.received("/tournaments/presence").size();
        assertTrue(proxied(ignite, "fuel-js01").contains("\"success\":true"));
        assertEquals(before + 1, servers.received("/tournaments/presence").size());

        // a server that is down answers the script with a network failure
        servers.failNext("/tournaments/presence", 1);
        assertTrue(proxied(ignite, "fuel-js02").contains("\"type\":\"network\""));

        // an answer kept for a request is handed from the cache only to the same URL with the same parameters
        String presence = "/games/game1/tournaments/presence", fromCache = "{\"cacheRespond\":true,\"cacheRespondTime\":0,\"fetchRespond\":false}";
        assertTrue(proxied(ignite, "fuel-js05", presence, "{\"country\":\"US\"}", "{\"fetchStore\":true}").contains("\"success\":true"));
        assertTrue(proxied(ignite, "fuel-js06", presence, "{\"country\":\"FR\"}", fromCache).contains("\"cachemiss\""));
        assertTrue(proxied(ignite, "fuel-js07", presence, "{\"country\":\"US\"}", fromCache).contains("\"cached\":true"));
    }

    private void analyticsAreCachedOfflineAndSentLater() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        fuelhost(engine("ignite")).sendAnalytic("{\"isError\":false,\"event\":\"LevelUp\",\"data\":{\"level\":2}}");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        fuelhost(engine("ignite")).sendAnalytic("{\"isError\":false,\"event\":\"LevelDone\",\"data\":{\"level\":2}}");
        waitFor(() -> servers.received("/track").stream().anyMatch(r -> events(r).contains("LevelDone")));
        for (GameServers.Received track : servers.received("/track")) {
            if (events(track).contains("LevelDone")) assertTrue("the cached event goes with the next", events(track).contains("LevelUp"));
        }
        // an analytic without the error flag is an ordinary one
        fuelhost(engine("ignite")).sendAnalytic("{\"event\":\"Opened\",\"data\":{}}");
        waitFor(() -> servers.received("/track").stream().anyMatch(r -> events(r).contains("Opened")));
    }

    private static String events(GameServers.Received track) {
        return new String(java.util.Base64.getDecoder().decode(track.params.get("data")), java.nio.charset.StandardCharsets.UTF_8);
    }

    private void aLapsedTokenIsRenewedAndTheRequestSentAgain() {
        // a renewal that meets an outage fails the request and leaves the player signed in
        servers.expireToken(player());
        servers.failNext("/v1/games", 1);
        String outage = proxied(engine("ignite"), "fuel-js04", "/tournaments/presence", "{}", "{}");
        assertTrue(outage, outage.contains("token renewal no result"));
        assertFalse(android.text.TextUtils.isEmpty(player()));

        // the engine's proxy renews the token and sends the request again with the new one
        servers.expireToken(player());
        assertTrue(proxied(engine("ignite"), "fuel-js03").contains("\"success\":true"));
        assertTrue(servers.isPlayerToken(player(), fuelstorage.sharedInstance().loadUserDetails().getString("userToken")));

        // so does the SDK's own API, for the player's update
        servers.expireToken(player());
        forget(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED);
        assertTrue(fuel.instance().requestUpdateUserInfo(Map.of("nickname", "Renewed Runner")));
        assertEquals(Boolean.TRUE, awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED).get("updated"));
        assertEquals("Renewed Runner", last("/update_details_for_pid").params.get("update[nickname]"));
        assertTrue(servers.isPlayerToken(player(), last("/update_details_for_pid").params.get("authtoken")));
    }

    private void dynamicsEngineRunsTheGamesCalls() {
        ready(engine());
        assertTrue(fueldynamics.instance().setUserConditions(Map.of("level", 7)));
        waitFor(() -> lastCall(engine()).startsWith("javascript:ExecMethod(\"SetUserConditions\", [{\"level\":7}]"));
        // the game values the script exports are stored, and a sync asks the script for them again
        fuelhost().exportData("{\"chunk\":\"gv\",\"data\":{\"coins\":7}}");
        assertEquals("7", String.valueOf(fuelstorage.sharedInstance().loadDynamicsUserValues().get("coins")));
        // values that cannot become JSON are not stored, and what was stored stays
        android.os.Bundle notJson = new android.os.Bundle();
        notJson.putDouble("ratio", Double.NaN);
        assertFalse(fuelstorage.sharedInstance().storeDynamicsUserValues(notJson));
        assertEquals("7", String.valueOf(fuelstorage.sharedInstance().loadDynamicsUserValues().get("coins")));
        assertFalse(fuelstorage.sharedInstance().storeCachedAnalyticsEvents(List.of(Map.of("ratio", Double.NaN))));
        assertTrue(fueldynamics.instance().syncUserValues());
        waitFor(() -> lastCall(engine()).equals("javascript:ExecMethod(\"SyncUserValues\")"));
    }

    private void localNotificationsAreScheduledOnPauseWhileEnabled() throws Exception {
        fuellocalnotificationtype type = fuellocalnotificationtype.COMPETE_TOURNAMENT_START_NOW;
        assertTrue(fuel.setLocalNotificationMessage(type, "The tournament starts"));
        assertTrue(fuel.setLocalNotificationActive(type, true));
        assertTrue(fuel.isLocalNotificationActive(type));
        String soon = Long.toString(System.currentTimeMillis() + 3600000);
        String notifications = "{\"source\":\"c1\",\"data\":[{\"type\":\"" + type.name() + "\",\"date\":\"" + soon + "\"}]}";
        fuelhost().sendNotifications(notifications);
        // a message without its list of notifications changes nothing
        fuelhost().sendNotifications("{\"source\":\"c1\"}");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        fuel.onPause(activity);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // the alarm goes off with the game in the background: its receiver posts the notification
        inBackground(true);
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The tournament starts", shadowOf(posted().get(0)).getContentText());
        inBackground(false);
        fuel.onResume(activity);

        // with local notifications off, the next pause cancels them and schedules none
        assertTrue(fuel.disableNotification(fuelnotificationtype.local));
        fuelhost().sendNotifications(notifications);
        fuel.onPause(activity);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        fuel.onResume(activity);
        assertTrue(fuel.enableNotification(fuelnotificationtype.local));
    }

    private void pushTokenRegistersTheDevice() {
        fuel.initializeGCM(activity, "sender1");
        waitFor(() -> !servers.received("/users/" + player() + "/devices").isEmpty());
        Map<String, String> device = servers.received("/devices").get(0).params;
        assertEquals(player(), device.get("authuser"));
        assertFalse(device.get("push_token").isEmpty());
    }

    private void analyticsAndLocalizationReachTheGame() throws java.io.IOException {
        waitFor(() -> !servers.received("/track").isEmpty());
        forget(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED);
        assertTrue(fuel.getLocalizationFile());
        String file = (String) awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED).get("fileName");
        assertEquals("{\"hello\":\"Hello\"}", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file))));

        // the next start finds the cached file gone, downloads it again in its place and keeps it
        assertTrue(new java.io.File(file).delete());
        int downloads = servers.received("/loc/strings.json").size();
        fuellocalization.sharedInstance().setup();
        waitFor(() -> servers.received("/loc/strings.json").size() > downloads);
        forget(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED);
        assertTrue(fuel.getLocalizationFile());
        assertEquals(file, awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED).get("fileName"));
        assertEquals("{\"hello\":\"Hello\"}", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file))));
    }

    private void setUpLogsInAndStartsTheEngineAndLocalization() {
        GameServers.Received login = servers.received("/games/game1/login").get(0);
        assertEquals("secret1", login.params.get("secret"));
        assertTrue(((String) broadcasts.get(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO.toString()).get("nickname")).startsWith("Player u"));
        waitFor(() -> !servers.received("/dynamic_information").isEmpty() && !servers.received("/tournaments/presence").isEmpty()
                && !servers.received("/dynamics/coreV1.js").isEmpty() && !servers.received("/loc/strings.json").isEmpty());
    }

    private void userDetailsAreUpdatedAndAvatarsListed() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED, fuelbroadcasttype.FSDK_BROADCAST_USER_AVATARS);
        Map<String, Object> values = new HashMap<>();
        values.put("nickname", "Rainbow Runner");
        assertTrue(fuel.instance().requestUpdateUserInfo(values));
        assertEquals(Boolean.TRUE, awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED).get("updated"));
        GameServers.Received update = last("/update_details_for_pid");
        assertEquals("Rainbow Runner", update.params.get("update[nickname]"));
        assertTrue(update.params.get("authtoken").startsWith("token-" + update.params.get("pid")));

        assertTrue(fuel.instance().requestUserAvatars());
        assertEquals(2, ((List<?>) awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_AVATARS).get("avatarUrls")).size());
    }

    private void matchResultIsSubmittedAndChallengesCounted() {
        Map<String, Object> match = new HashMap<>();
        match.put("tournamentID", "t1");
        match.put("matchID", "m2");
        assertFalse("no score, nothing sent", fuelcompete.instance().submitMatchResult(match));
        assertTrue(servers.received("/matches/m2/submit_score").isEmpty());

        match.put("score", 1200L);
        assertTrue(fuelcompete.instance().submitMatchResult(match));
        waitFor(() -> !servers.received("/matches/m2/submit_score").isEmpty());
        assertEquals("1200", servers.received("/matches/m2/submit_score").get(0).params.get("score"));

        forget(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT, fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO);
        fuelcompete.instance().syncChallengeCounts();
        assertEquals(servers.received("/submit_score").size(), awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT).get("count"));
        // within their cooldowns, syncs ask the server nothing and hand on what is known
        int counts = servers.received("/groups/count").size(), presence = servers.received("/tournaments/presence").size();
        forget(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT);
        fuelcompete.instance().syncChallengeCounts();
        assertEquals(servers.received("/submit_score").size(), awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT).get("count"));
        fuelcompete.instance().syncTournamentInfo();
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO);
        assertEquals(counts, servers.received("/groups/count").size());
        assertEquals(presence, servers.received("/tournaments/presence").size());

        // while the server is down, a result is sent again after each delay, up to the retry limit of 3
        servers.failNext("/matches/m3/submit_score", 4);
        match.put("matchID", "m3");
        assertTrue(fuelcompete.instance().submitMatchResult(match));
        for (int step = 0; step < 2000 && servers.received("/matches/m3/submit_score").size() < 4; step++) pass(250);
        for (int step = 0; step < 80; step++) pass(250);
        assertEquals(4, servers.received("/matches/m3/submit_score").size());
    }

    /** Launches the compete UI over the game's activity, which pauses, and returns the UI's activity. */
    private static ActivityController<PropellerSDKActivity> launchCompeteUi() {
        assertTrue(fuelcompeteui.instance().launch());
        fuel.onPause(activity);
        Intent started = nextStarted();
        assertEquals(PropellerSDKActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PropellerSDKActivity.class, started).setup();
    }

    /** The UI's page ends it with the action given; the game's activity gets the result and resumes. */
    private static void finish(ActivityController<PropellerSDKActivity> ui, String action) {
        assertTrue(ui.get().handleProtocolAction(action));
        closed(ui);
    }

    /** The UI has ended; the game's activity gets the result and resumes. */
    private static void closed(ActivityController<PropellerSDKActivity> ui) {
        PropellerSDKActivity sdk = ui.get();
        assertTrue(sdk.isFinishing());
        ui.pause().stop().destroy();
        fuel.onActivityResult(activity, 12345, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        fuel.onResume(activity);
    }

    private void competeUiEndsInExitOrFailure() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT, fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL);
        finish(launchCompeteUi(), "action=dismiss");
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT);

        // with an app icon that decodes to no bitmap the UI still opens; it trusts pages of the
        // SDK's host, and a page elsewhere, whatever its path, ends it as failed
        android.content.pm.ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        int icon = app.icon;
        app.icon = 0;
        ActivityController<PropellerSDKActivity> ui = launchCompeteUi();
        app.icon = icon;
        WebView page = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ui.get(), "mResources"), "getWebView");
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://lobby.sdkhost.example/play"));
        assertFalse(ui.get().isFinishing());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://pages.example.net/a.sdkhost.example/play"));
        closed(ui);
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL);
        forget(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL);

        // the ignite UI's orientation and the game's language are the ones the next UI opens in
        fueligniteui.instance().setOrientation(fuelorientationtype.landscape);
        fuel.instance().setLanguageCode("FR-ca");
        ActivityController<PropellerSDKActivity> landscape = launchCompeteUi();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, landscape.get().getRequestedOrientation());
        assertEquals("fr", landscape.get().getIntent().getBundleExtra(activity.getPackageName() + ".intent_extra_psdk_launch_params").getString("langCode"));
        finish(landscape, "action=failed&message=down");
        assertEquals("Propeller SDK server error", awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL).get("message"));
    }

    private void socialLoginRequestRelaunchesTheSdkWhenCompleted() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_LOGIN_REQUEST);
        finish(launchCompeteUi(), "action=sociallogin&allowCache=true");
        assertEquals(Boolean.TRUE, awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_SOCIAL_LOGIN_REQUEST).get("allowCache"));
        Map<String, Object> login = new HashMap<>();
        login.put("provider", "facebook");
        login.put("id", "fb1");
        login.put("token", "fbtoken");
        assertTrue(fuel.instance().sdkSocialLoginCompleted(login));
        Intent relaunched = nextStarted();
        assertEquals(PropellerSDKActivity.class.getName(), relaunched.getComponent().getClassName());
    }

    private void virtualGoodsAreListedThenConsumed() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST, fuelbroadcasttype.FSDK_BROADCAST_VG_CONSUME_SUCCESS);
        transactions.grant(player(), "gem-pack");
        assertTrue(fuel.instance().syncVirtualGoods());
        Map<String, Object> list = awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST);
        assertEquals("gem-pack", ((Map<?, ?>) ((List<?>) list.get("virtualGoods")).get(0)).get("goodId"));
        assertTrue(fuel.instance().acknowledgeVirtualGoods((String) list.get("transactionID"), true));
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_CONSUME_SUCCESS);
        assertEquals(List.of("gem-pack"), transactions.consumed());

        // a good the server does not know of fails the consume, and the transaction rolls back
        forget(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST, fuelbroadcasttype.FSDK_BROADCAST_VG_ROLLBACK);
        transactions.grant(player(), "coin-pack");
        waitFor(() -> fuel.instance().syncVirtualGoods());
        String transaction = (String) awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST).get("transactionID");
        assertTrue(fuel.instance().acknowledgeVirtualGoods(transaction, List.of("unknown-token"), true));
        assertEquals(transaction, awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_ROLLBACK).get("transactionID"));
        assertEquals(List.of("gem-pack"), transactions.consumed());
    }

    private void notificationsAreEnabledAndDisabledByType() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_ENABLED, fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_DISABLED);
        assertTrue(fuel.disableNotification(fuelnotificationtype.push));
        assertEquals(fuelnotificationtype.push.value(), awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_DISABLED).get("notificationType"));
        assertFalse(fuel.isNotificationEnabled(fuelnotificationtype.push));
        assertTrue(fuel.isNotificationEnabled(fuelnotificationtype.local));
        assertTrue(fuel.enableNotification(fuelnotificationtype.push));
        assertEquals(fuelnotificationtype.push.value(), awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_NOTIFICATION_ENABLED).get("notificationType"));
        assertTrue(fuel.isNotificationEnabled(fuelnotificationtype.push));
    }
}
