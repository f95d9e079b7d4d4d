package com.solvefen.lib.fuelsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvefen.lib.propeller.PropellerSDK;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.GameServers;

/** The Fuel SDK's jobs as the game calls them, against the game-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FuelJobsTest {

    private static GameServers servers;
    private final Map<String, Map<String, Object>> broadcasts = new HashMap<>();
    private Activity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new GameServers();
        String api = servers.fuelApiUrl();
        assertTrue(PropellerSDK.useDebugServers(servers.onlineSdkUrl(), api, api, api, api, servers.baseUrl() + "/api", api));
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    private void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fuel.onCreate(activity);
        if (fuel.instance() == null) fuel.setup("game1", "secret1", false, false, false);
        fuelcompete.setup();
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

    private static void waitFor(BooleanSupplier condition) {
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

    private Map<String, Object> broadcast(fuelbroadcasttype type) {
        return broadcasts.get(type.toString());
    }

    @Test
    public void setupLogsInAndStoresTheUser() {
        startGame();
        GameServers.Received login = servers.received("/games/game1/login").get(0);
        assertEquals("secret1", login.params.get("secret"));
        assertTrue(((String) broadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO).get("nickname")).startsWith("Player u"));
        waitFor(() -> !servers.received("/dynamic_information").isEmpty() && !servers.received("/track").isEmpty());
    }

    @Test
    public void updateUserInfoAndAvatarsAreBroadcast() {
        startGame();
        Map<String, Object> values = new HashMap<>();
        values.put("nickname", "Rainbow Runner");
        assertTrue(fuel.instance().requestUpdateUserInfo(values));
        waitFor(() -> broadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED) != null);
        assertEquals(true, broadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO_UPDATED).get("updated"));
        assertEquals("Rainbow Runner", servers.received("/update_details_for_pid").get(0).params.get("update[nickname]"));

        assertTrue(fuel.instance().requestUserAvatars());
        waitFor(() -> broadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_AVATARS) != null);
        assertEquals(2, ((List<?>) broadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_AVATARS).get("avatarUrls")).size());
    }

    @Test
    public void matchResultIsSubmittedAndCounted() {
        startGame();
        Map<String, Object> match = new HashMap<>();
        match.put("tournamentID", "t1");
        match.put("matchID", "m1");
        match.put("score", 1200L);
        assertTrue(fuelcompete.instance().submitMatchResult(match));
        waitFor(() -> !servers.received("/matches/m1/submit_score").isEmpty());
        assertEquals("1200", servers.received("/matches/m1/submit_score").get(0).params.get("score"));

        fuelcompete.instance().syncChallengeCounts();
        waitFor(() -> broadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT) != null);
        assertNotNull(broadcast(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_CHALLENGE_COUNT).get("count"));
    }

    @Test
    public void matchResultWithoutScoreIsRefused() {
        startGame();
        Map<String, Object> match = new HashMap<>();
        match.put("tournamentID", "t1");
        match.put("matchID", "m2");
        assertFalse(fuelcompete.instance().submitMatchResult(match));
    }
}
