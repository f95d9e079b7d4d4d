package com.drateno.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drateno.advert.adapter.kit.SDKFactory;
import com.drateno.advert.adapter.kit.Yodo1VPActivity;
import com.drateno.advert.adapter.kit.Yodo1VideoAds;
import com.drateno.advert.unity.UnityYodo1MessageListener;
import com.drateno.advert.unity.UnityYodo1SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.GameServers;

/** The ads bridge as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class AdsBridgeTest {

    @Test
    public void messageReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> received = new ArrayList<>();
        UnityYodo1SDK.onCreate(activity, new UnityYodo1MessageListener() {
            @Override
            public void unitySendMessage(String objectName, String callName, String sendMsg) {
                received.add(objectName + "." + callName + ":" + sendMsg);
            }
        });
        // The listener should get these three values joined as "object.call:message", exactly
        // once.
        UnityYodo1SDK.unitySendMessage("Ads", "OnVideoClosed", "1");
        assertEquals(List.of("Ads.OnVideoClosed:1"), received);
    }

    @Test
    public void videoIsLoadedThenShownInTheOrientation() throws Exception {
        GameServers servers = new GameServers();
        System.setProperty(SDKFactory.AD_SERVER_PROPERTY, servers.baseUrl());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // the first download fails: the ad is not ready, and the next load tries again
            servers.failNext("/ads/", 1);
            UnityYodo1SDK.initSDK(activity, "app-key-1");
            // A single 15-second deadline is shared by both wait loops below.
            long end = System.currentTimeMillis() + 15000;
            while (servers.received("/ads/").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
            // Gives the failed download time to be handled, so the not-ready check sees its result
            // rather than a download still in progress.
            Thread.sleep(500);
            assertFalse(Yodo1VideoAds.isReady());
            Yodo1VideoAds.loadYodo1Video(activity);
            while (!Yodo1VideoAds.isReady() && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue(Yodo1VideoAds.isReady());
            // The creative request must carry the app key given to initSDK.
            assertEquals("app-key-1", servers.received("/ads/Yodo1VideoAd/creative").get(0).params.get("appKey"));

            Yodo1VideoAds.showVideoAds(activity);
            // Robolectric records started activities instead of launching them, so the intent can
            // be inspected here.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Yodo1VPActivity.class.getName(), started.getComponent().getClassName());
            // The -1 default makes a missing orientation extra fail against any real orientation.
            assertEquals(activity.getResources().getConfiguration().orientation, started.getIntExtra("orientation", -1));
            Yodo1VPActivity player = Robolectric.buildActivity(Yodo1VPActivity.class, started).setup().get();
            assertFalse(player.isFinishing());
            // Once shown, the ad is no longer ready until another load.
            assertFalse(Yodo1VideoAds.isReady());
        } finally {
            // Stops the servers even when an assertion above fails.
            servers.stop();
        }
    }
}
