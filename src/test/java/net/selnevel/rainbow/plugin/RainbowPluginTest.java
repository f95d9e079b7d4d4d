package net.selnevel.rainbow.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import net.selnevel.rainbow.plugin.push.PnoteUtil;
import net.selnevel.rainbow.plugin.social.GooglePlayInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.GameServers;

/** The plugin as RainbowActivity starts it and Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class RainbowPluginTest {

    private static String lastMessage(String method) {
        String found = null;
        for (String[] m : UnityPlayer.messages()) if (m[1].equals(method)) found = m[2];
        return found;
    }

    @Test
    public void startSignsInReportsToUnityAndRegistersForPush() throws Exception {
        GameServers servers = new GameServers();
        System.setProperty(PnoteUtil.BASE_URL_PROPERTY, servers.baseUrl() + "/pnote/");
        try {
            Robolectric.buildActivity(RainbowActivity.class).setup();
            GooglePlayInterface.SetUnityTargetActive();
            String auth = lastMessage("OnGameCenterAuthenticateComplete");
            assertTrue(auth, auth.startsWith("true\n" + GooglePlayInterface.GPGetID()));
            assertEquals("gc-" + GooglePlayInterface.GPGetID(), PnoteUtil.PNoteGUID);

            long end = System.currentTimeMillis() + 10000;
            while (servers.received("/pnote/device/regist").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
            List<GameServers.Received> regist = servers.received("/pnote/device/regist");
            assertEquals(PnoteUtil.PNoteGUID, regist.get(0).params.get("guid"));

            GooglePlayInterface.GPLogout();
            assertEquals("false", lastMessage("OnGameCenterAuthenticateComplete"));
            assertEquals("", PnoteUtil.PNoteGUID);
        } finally {
            servers.stop();
        }
    }

    @Test
    public void globalsUseTheClipboardAndLogToUnity() {
        Robolectric.buildActivity(RainbowActivity.class).setup();
        SLGlobal.CopyToClipboard("code-42");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(SLGlobal.IsConnected());
        SLGlobal.LogToUnityDebugMenu("hello");
        assertEquals("hello", lastMessage("NativeLogToDebugMenu"));
    }

    @Test
    public void grantedPermissionIsAnsweredToUnityAtOnce() {
        Activity activity = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SLPermissionsManager.RequestPermission(activity, Manifest.permission.CAMERA, false);
        String answer = lastMessage("PermissionRequestCallbackFromNative");
        assertTrue(answer, answer != null && !answer.equals("Error creating a result"));
    }
}
