package com.solvefen.lib.fuelsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKActivity;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelproduct;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebjsconnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
        pushTokenRegistersTheDevice();
        analyticsAndLocalizationReachTheGame();
        competeUiEndsInExitOrFailure();
        socialLoginRequestRelaunchesTheSdkWhenCompleted();
    }

    /** The dynamics product's engine page and the connector its script calls (fuelhost). */
    private static WebView engine() {
        for (fuelproduct product : fuelimpl.getProducts()) {
            if (product.getProductName().equals("dynamics")) return ReflectionHelpers.getField(product, "jsEngine");
        }
        throw new AssertionError("no dynamics product");
    }

    private static fuelwebjsconnector fuelhost() {
        return (fuelwebjsconnector) shadowOf(engine()).getJavascriptInterface("fuelhost");
    }

    private void dynamicsEngineRunsTheGamesCalls() {
        // the engine's page loads, InitEngine is called with the player, and the script answers ready
        shadowOf(engine()).getWebViewClient().onPageFinished(engine(), "about:blank");
        waitFor(() -> String.valueOf(shadowOf(engine()).getLastLoadedUrl()).startsWith("javascript:ExecMethod(\"InitEngine\""));
        assertTrue(shadowOf(engine()).getLastLoadedUrl().contains(player()));
        fuelhost().engineReady("{\"success\":true,\"uuid\":\"" + player() + "\"}");
        assertTrue(fueldynamics.instance().setUserConditions(Map.of("level", 7)));
        waitFor(() -> shadowOf(engine()).getLastLoadedUrl().startsWith("javascript:ExecMethod(\"SetUserConditions\", [{\"level\":7}]"));
    }

    private void localNotificationsAreScheduledOnPauseWhileEnabled() {
        fuellocalnotificationtype type = fuellocalnotificationtype.COMPETE_TOURNAMENT_START_NOW;
        assertTrue(fuel.setLocalNotificationMessage(type, "The tournament starts"));
        assertTrue(fuel.setLocalNotificationActive(type, true));
        assertTrue(fuel.isLocalNotificationActive(type));
        String soon = Long.toString(System.currentTimeMillis() + 3600000);
        String notifications = "{\"source\":\"c1\",\"data\":[{\"type\":\"" + type.name() + "\",\"date\":\"" + soon + "\"}]}";
        fuelhost().sendNotifications(notifications);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        fuel.onPause(activity);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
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
        List<GameServers.Received> updates = servers.received("/update_details_for_pid");
        GameServers.Received update = updates.get(updates.size() - 1);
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
        fuelcompete.instance().syncTournamentInfo();
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_TOURNAMENT_INFO);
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
        PropellerSDKActivity sdk = ui.get();
        assertTrue(sdk.handleProtocolAction(action));
        assertTrue(sdk.isFinishing());
        ui.pause().stop().destroy();
        fuel.onActivityResult(activity, 12345, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        fuel.onResume(activity);
    }

    private void competeUiEndsInExitOrFailure() {
        forget(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT, fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL);
        finish(launchCompeteUi(), "action=dismiss");
        awaitBroadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT);

        finish(launchCompeteUi(), "action=failed&message=down");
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
