package com.solvefen.lib.fuelsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.GameServers;
import standin.TransactionServer;

/** The Fuel SDK's jobs as the game calls them, against the game-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FuelJobsTest {

    private static GameServers servers;
    private static TransactionServer transactions;
    private final Map<String, Map<String, Object>> broadcasts = new HashMap<>();
    private Activity activity;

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

    private void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fuel.onCreate(activity);
        fuel.setup("game1", "secret1", false, false, false);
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

    /** The SDK is one per process, so its jobs run in one sequence, as a game's session does. */
    @Test
    public void fuelJobsRunAgainstTheServers() {
        startGame();
        // 1. set up: login, dynamic data, engine and localization fetched, analytics sent
        GameServers.Received login = servers.received("/games/game1/login").get(0);
        assertEquals("secret1", login.params.get("secret"));
        assertTrue(((String) broadcast(fuelbroadcasttype.FSDK_BROADCAST_USER_INFO).get("nickname")).startsWith("Player u"));
        waitFor(() -> !servers.received("/dynamic_information").isEmpty() && !servers.received("/track").isEmpty()
                && !servers.received("/dynamics/coreV1.js").isEmpty() && !servers.received("/loc/strings.json").isEmpty());

        // 3. user: the update and the avatars request reach the Fuel API with the stored user's token
        Map<String, Object> values = new HashMap<>();
        values.put("nickname", "Rainbow Runner");
        assertTrue(fuel.instance().requestUpdateUserInfo(values));
        waitFor(() -> !servers.received("/update_details_for_pid").isEmpty());
        GameServers.Received update = servers.received("/update_details_for_pid").get(0);
        assertEquals("Rainbow Runner", update.params.get("update[nickname]"));
        assertTrue(update.params.get("authtoken").startsWith("token-" + update.params.get("pid")));

        // 4. compete: a match result without its score is refused before anything is sent
        Map<String, Object> match = new HashMap<>();
        match.put("tournamentID", "t1");
        match.put("matchID", "m2");
        assertFalse(fuelcompete.instance().submitMatchResult(match));
        assertTrue(servers.received("/submit_score").isEmpty());

        // 7. virtual goods: the goods bought are listed under a transaction, then consumed
        String player = update.params.get("pid");
        transactions.grant(player, "gem-pack");
        assertTrue(fuel.instance().syncVirtualGoods());
        waitFor(() -> broadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST) != null);
        Map<String, Object> list = broadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST);

        assertTrue(fuel.instance().acknowledgeVirtualGoods((String) list.get("transactionID"), true));
        waitFor(() -> broadcast(fuelbroadcasttype.FSDK_BROADCAST_VG_CONSUME_SUCCESS) != null);
        assertEquals(java.util.List.of("gem-pack"), transactions.consumed());
    }
}
