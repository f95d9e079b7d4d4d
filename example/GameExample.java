/*
 * The Unity game's part and no more, run under Robolectric: it starts the game-server stand-ins,
 * points the SDK at them, makes the calls a game makes to the Fuel SDK, the Rainbow plugin and
 * the ads bridge, and prints what comes back. Started by the README's example command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drateno.advert.unity.UnityYodo1MessageListener;
import com.drateno.advert.adapter.kit.SDKFactory;
import com.drateno.advert.adapter.kit.Yodo1VideoAds;
import com.drateno.advert.unity.UnityYodo1SDK;
import com.google.android.gms.games.Games;
import com.solvefen.lib.fuelsdk.fuel;
import com.solvefen.lib.fuelsdk.fuelbroadcastreceiver;
import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.fuelsdk.fuelcompete;
import com.solvefen.lib.fuelsdk.fuelcompeteui;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.propeller.PropellerSDK;
import com.unity3d.player.UnityPlayer;

import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;
import net.selnevel.rainbow.plugin.TokenMap;
import net.selnevel.rainbow.plugin.cloud.CloudInterface;
import net.selnevel.rainbow.plugin.push.PnoteUtil;
import net.selnevel.rainbow.plugin.social.GooglePlayInterface;
import net.selnevel.rainbow.plugin.social.SLSocialInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.GameServers;
import standin.TransactionServer;

/**
 * Runs under Robolectric, so the activity, the main looper and local broadcasts are simulated in
 * one JVM. The scenario is a single method because each step relies on state left by the steps
 * before it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Holds the last extras received for each broadcast action, filled by the receiver registered
     * below. A repeated action overwrites the earlier map. The idle conditions poll this map to
     * learn when the virtual-goods steps have answered.
     */
    private final Map<String, Map<String, Object>> broadcasts = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The local servers must be running before any SDK is pointed at them.
        GameServers servers = new GameServers();
        TransactionServer transactions = new TransactionServer(servers);
        String api = servers.fuelApiUrl();
        // The Fuel API URL fills every slot except the first, which takes the online SDK URL, and
        // the sixth, which takes the transaction server's URL.
        PropellerSDK.useDebugServers(servers.onlineSdkUrl(), api, api, api, api, transactions.url(), api);
        // Registers with the local servers the push app id and secret that TokenMap hands the
        // plugin.
        servers.pushApp(TokenMap.GetPNoteAppId(), TokenMap.GetPNoteSecret());
        // Points PnoteUtil's base URL at the local servers' pnote path. Like the ad server
        // property below, it is set before the activity or the ads bridge is created.
        System.setProperty(PnoteUtil.BASE_URL_PROPERTY, servers.baseUrl() + "/pnote/");
        // The game's achievements, as set up for it on Play.
        Games.Achievements.define("first_rainbow", false);
        System.setProperty(SDKFactory.AD_SERVER_PROPERTY, servers.baseUrl());
        // The finally block stops the transaction server and then the others, even when a step
        // throws.
        try {
            // The plugin: the game's activity starts it and signs in; Unity then calls it.
            Activity game = Robolectric.buildActivity(RainbowActivity.class).setup().get();
            GooglePlayInterface.SetUnityTargetActive();
            System.out.println("signed in: " + GooglePlayInterface.GPIsSignedIn() + " as " + GooglePlayInterface.GPGetName());
            System.out.println("connected: " + SLGlobal.IsConnected() + ", tablet: " + SLGlobal.IsTablet());
            GooglePlayInterface.GPSendScore(4200, false, true);
            SLSocialInterface.LoadAchievements();
            // The condition is always false, so this simply runs the looper for the full 200 ms
            // before the achievement is updated.
            idle(() -> false, 200);
            GooglePlayInterface.GPUpdateAchievement("first_rainbow", 100);
            CloudInterface.UnityReadyForCloud();
            // Waits at most 5 s for the cloud connection. If it is not reached, the pair and the
            // save still run.
            idle(CloudInterface::isCloudConnected, 5000);
            CloudInterface.addPair("coins", "150");
            CloudInterface.save();
            SLSocialInterface.RefreshLeaderboard("friends", 10);
            SLSocialInterface.SendPushNotification("gc-friend1", "Beat my score!");
            idle(() -> false, 500);
            // Prints every message the plugin queued for Unity during the steps above.
            for (String[] message : UnityPlayer.messages()) System.out.println("to Unity: " + String.join(" | ", message));

            // The Fuel SDK on the same activity.
            fuel.onCreate(game);
            fuel.setup("game1", "secret1", true, true, true);
            fuelcompete.setup();
            fuelcompeteui.setup();
            IntentFilter filter = new IntentFilter();
            // Every fuelbroadcasttype action is added, so the receiver sees all of the SDK's
            // broadcasts.
            for (fuelbroadcasttype type : fuelbroadcasttype.values()) filter.addAction(type.toString());
            LocalBroadcastManager.getInstance(game).registerReceiver(new fuelbroadcastreceiver() {
                @Override
                public void onReceive(Context context, String action, Map<String, Object> data) {
                    System.out.println("broadcast " + action + " " + data);
                    broadcasts.put(action, data);
                }
            }, filter);
            fuel.onResume(game);
            // Waits up to 20 s until the stored user details hold a userID, because the grant
            // below needs that id.
            idle(() -> fuelstorage.sharedInstance().loadUserDetails().getString("userID") != null, 20000);

            fuel.instance().requestUserInfo();
            fuel.instance().requestUpdateUserInfo(Map.of("nickname", "Rainbow Runner"));
            fuel.instance().requestUserAvatars();
            fuelcompete.instance().submitMatchResult(Map.of("tournamentID", "t1", "matchID", "m1", "score", 4200L));
            fuelcompete.instance().syncChallengeCounts();
            fuelcompeteui.instance().launch();
            // getNextStartedActivity removes the intent from the shadow's queue, so the check at
            // the end sees only activities started after this one.
            System.out.println("compete UI started: " + shadowOf(game).getNextStartedActivity());
            transactions.grant(fuelstorage.sharedInstance().loadUserDetails().getString("userID"), "gem-pack");
            fuel.instance().syncVirtualGoods();
            // The acknowledgement needs the transaction id that arrives with the VG list
            // broadcast.
            idle(() -> broadcasts.containsKey(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST.toString()), 20000);
            // If the wait above ran out, the map has no entry for this action and this line throws
            // NullPointerException.
            String transaction = (String) broadcasts.get(fuelbroadcasttype.FSDK_BROADCAST_VG_LIST.toString()).get("transactionID");
            fuel.instance().acknowledgeVirtualGoods(transaction, true);
            idle(() -> broadcasts.containsKey(fuelbroadcasttype.FSDK_BROADCAST_VG_CONSUME_SUCCESS.toString()), 20000);

            // The ads bridge; initSDK sets a listener that drops messages, so the game's comes after it.
            UnityYodo1SDK.initSDK(game, "app-key-1");
            // Comes after initSDK so that the game's listener replaces the one initSDK sets.
            UnityYodo1SDK.onCreate(game, new UnityYodo1MessageListener() {
                @Override
                public void unitySendMessage(String objectName, String callName, String message) {
                    System.out.println("ads to Unity: " + objectName + " " + callName + " " + message);
                }
            });
            // Sent through the bridge so that the game's listener above prints it.
            UnityYodo1SDK.unitySendMessage("Ads", "OnInit", "ok");
            Yodo1VideoAds.loadYodo1Video(game);
            idle(Yodo1VideoAds::isReady, 20000);
            System.out.println("video ready: " + Yodo1VideoAds.isReady());
            Yodo1VideoAds.showVideoAds(game);
            System.out.println("video player started: " + shadowOf(game).getNextStartedActivity());
        } finally {
            transactions.stop();
            servers.stop();
        }
    }

    /** Lets the main looper run until the condition holds or the time is up. */
    private static void idle(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time, while each pass advances the looper by 50 ms of
        // simulated time. With the 20 ms sleep, a 200 ms wait makes about ten passes. The
        // condition is checked before every pass.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
