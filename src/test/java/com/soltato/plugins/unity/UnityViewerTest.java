/*
 * Runs UnityViewer with UnityPlayer and NativeLoader from com.unity3d.player, and with the v5_6_1
 * runtime laid out in a temporary folder that a LocalServer serves as proxy. Each test loads the
 * same scene string and waits for the first frame through Wait.firstFrame. It then stops the
 * viewer on a separate thread, so a stop that hangs fails instead of blocking the run. The tests
 * cover a first download and launch, a second scene that reuses the cached runtime with Wi-Fi off,
 * and three failures: Wi-Fi disabled, Wi-Fi not connected, and the runtime missing on the server.
 */
package com.soltato.plugins.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.soltato.orbx.AppHost;
import com.soltato.orbx.OtoyActivity;
import com.soltato.orbx.Wait;
import com.unity3d.player.NativeLoader;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UnityViewerTest {
    /**
     * The version 5.6.1 is expected to select the v5_6_1 runtime, both in the cache path and in
     * the download URL. Width and height give the 640x480 size used to scale touches.
     */
    private static final String SCENE = "unity:/x/game.apk?version=5.6.1&width=640&height=480";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private OtoyActivity activity;
    private WifiManager wifi;

    @Before
    public void start() throws Exception {
        AppHost.unityRuntime(served.getRoot(), "v5_6_1");
        server = new LocalServer(served.getRoot()).useAsProxy();
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Wi-Fi starts enabled, with 1 as the third argument, which lets loads pass the Wi-Fi
        // checks. Tests switch it off or pass -1 to reach the failure messages.
        wifi = AppHost.wifi(activity, true, 1);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void downloadsTheRuntimeAndRunsTheScene() throws Exception {
        UnityViewer unity = new UnityViewer(activity, 9);
        assertTrue(unity.load(SCENE));
        // The first frame answers 2 and the next 1. By then the runtime's classes.dex is in the
        // cache, and the server has seen exactly one request, for the armeabi-v7a runtime file.
        assertEquals(2, Wait.firstFrame(unity));
        assertEquals(1, unity.getFrame());
        assertTrue(new File(activity.getCacheDir(), "unity/v5_6_1/classes.dex").exists());
        assertEquals("[https://media.example/media/unity/v5_6_1/armeabi-v7a/unity.orbx]", server.requests().toString());

        // UnityPlayer.last is the player made during load, which keeps what the viewer handed to
        // it.
        UnityPlayer player = UnityPlayer.last;
        assertEquals("/x/game.apk", player.packageCodePath);
        // Both displays receive the same surface, and the player is left resumed and focused.
        assertNotNull(player.displays[0]);
        assertSame(player.displays[0], player.displays[1]);
        assertTrue(player.resumed && player.focused);

        // A touch at (0.5, 0.5) is expected at (320, 240) on the 640x480 scene. The key event
        // carries 'q' in the dx slot and is injected as a KEYCODE_Q down followed by an up, so
        // three events are recorded in order.
        unity.onEvent("touch_dn", 0, 0.5f, 0.5f, 0, 0, 0, 0, 0, 0, null);
        unity.onEvent("key", 0, 0, 0, 'q', 0, 0, 0, 0, 0, null);
        MotionEvent touch = (MotionEvent) player.events.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, touch.getAction());
        assertEquals(320, touch.getX(), 0f);
        assertEquals(240, touch.getY(), 0f);
        KeyEvent down = (KeyEvent) player.events.get(1);
        KeyEvent up = (KeyEvent) player.events.get(2);
        assertEquals(KeyEvent.KEYCODE_Q, down.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());

        // stop must end the player's main thread and raise NativeLoader.unloads by exactly one.
        int unloads = NativeLoader.unloads;
        stopWithin10s(unity);
        assertFalse(player.resumed);
        assertTrue(player.hasQuit());
        assertEquals(unloads + 1, NativeLoader.unloads);
    }

    private static void stopWithin10s(UnityViewer unity) throws InterruptedException {
        // Joining with a 10 s limit turns a stop that never returns into a failed assertion rather
        // than a hung run.
        Thread stopping = new Thread(unity::stop);
        stopping.start();
        stopping.join(10000);
        assertFalse("stop did not return", stopping.isAlive());
    }

    @Test
    public void nextSceneRunsOnTheCachedRuntimeWithoutDownloadOrWifi() throws Exception {
        UnityViewer first = new UnityViewer(activity, 9);
        assertTrue(first.load(SCENE));
        assertEquals(2, Wait.firstFrame(first));
        stopWithin10s(first);

        // The cached runtime file is deleted and Wi-Fi disabled, to show the second load needs
        // neither: it still reaches its first frame, and the file is not fetched again.
        File runtime = new File(activity.getCacheDir(), "unity/v5_6_1/unity.orbx");
        assertTrue(runtime.delete());
        wifi.setWifiEnabled(false);
        UnityViewer next = new UnityViewer(activity, 9);
        assertTrue(next.load(SCENE));
        assertEquals(2, Wait.firstFrame(next));
        assertFalse(runtime.exists());
        UnityPlayer player = UnityPlayer.last;
        stopWithin10s(next);
        assertTrue(player.hasQuit());
    }

    @Test
    public void withoutWifiOrRuntimeLoadFails() throws Exception {
        wifi.setWifiEnabled(false);
        UnityViewer off = new UnityViewer(activity, 9);
        assertFalse(off.load(SCENE));
        assertEquals("WiFi not enabled", off.getErrorMsg());
        assertEquals(-2, off.getFrame());
        // mUnityPlayer is static and so shared by every viewer. It is cleared so stop runs as it
        // would with no player loaded, then restored for the code after.
        UnityPlayerInterface loaded = UnityViewer.mUnityPlayer;
        UnityViewer.mUnityPlayer = null; // as in a process that has loaded no player yet
        stopWithin10s(off);
        UnityViewer.mUnityPlayer = loaded;

        // With Wi-Fi re-enabled but -1 as the third argument, the load fails with the
        // not-connected message instead.
        AppHost.wifi(activity, true, -1);
        UnityViewer disconnected = new UnityViewer(activity, 9);
        assertFalse(disconnected.load(SCENE));
        assertEquals("WiFi not connected", disconnected.getErrorMsg());
        assertEquals(-2, disconnected.getFrame());

        AppHost.wifi(activity, true, 1);
        // With the runtime gone from the server, load itself still returns true. The failure comes
        // later, as -2 from getFrame and the download error message.
        assertTrue(new File(served.getRoot(), "media/unity/v5_6_1/armeabi-v7a/unity.orbx").delete());
        UnityViewer notServed = new UnityViewer(activity, 9);
        assertTrue(notServed.load(SCENE));
        assertEquals(-2, Wait.firstFrame(notServed));
        assertEquals("Unity download failed", notServed.getErrorMsg());
    }
}
