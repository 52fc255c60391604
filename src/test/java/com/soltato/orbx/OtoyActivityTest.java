package com.soltato.orbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class OtoyActivityTest {
    private static final Uri MOVIE = Uri.parse("file:///sdcard/movie.mp4");

    private ActivityController<OtoyActivity> controller;
    private OtoyActivity activity;
    private long handle;

    @Before
    public void launch() {
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("intent_cmd", "play").putExtra("intent_pkg", "com.example.caller").setData(MOVIE));
        activity = controller.get();
        handle = activity.mAppPtr;
    }

    /** What reached the engine from the launch on: the setup just before the app was created. */
    private List<String> callsSinceLaunch() {
        List<String> calls = Engine.calls();
        return calls.subList(calls.indexOf("nativeOnCreate " + handle + " 2 play " + MOVIE + " com.example.caller") - 1, calls.size());
    }

    @Test
    public void launchCreatesTheNativeAppAndForwardsSurfaceAndLifecycle() {
        assertTrue(handle != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1.0f, window.screenBrightness, 0f);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        AppHost.surfaceShown(activity, 2560, 1440);
        AppHost.surfaceGone(activity);
        controller.pause().resume();
        activity.finish();
        controller.pause().stop().destroy();
        AppHost.surfaceGone(activity);

        assertEquals(Arrays.asList("nativeSetupJava OtoyActivity",
                "nativeOnCreate " + handle + " 2 play " + MOVIE + " com.example.caller", "nativeOnResume " + handle,
                "nativeOnSurfaceCreated " + handle, "nativeOnSurfaceChanged " + handle + " 2560 1440",
                "nativeOnSurfaceDestroyed " + handle, "nativeOnPause " + handle, "nativeOnResume " + handle,
                "nativeOnPause " + handle, "nativeOnDestroy " + handle), callsSinceLaunch());
        assertEquals(0, activity.mAppPtr);
    }

    @Test
    public void commandWithoutSenderTakesTheReferrersHost() {
        OtoyActivity other = AppHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("intent_cmd", "open")
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.referrer"))).get();
        assertTrue(Engine.calls().contains("nativeOnCreate " + other.mAppPtr + " 2 open  com.example.referrer"));
    }

    @Test
    public void grantedPermissionsReachTheEngine() {
        List<String> asked = AppHost.answerPermissions(activity);
        assertEquals(3, asked.size());
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE)));
        assertTrue(Engine.calls().contains("nativeOnMessage " + handle + " OnPermissionsDone"));
        assertFalse(activity.isFinishing());

        // The system restores the activity, and its permission fragment, after the process was killed.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        OtoyActivity restored = Robolectric.buildActivity(OtoyActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved).get();
        assertTrue(Engine.calls().contains("nativeOnMessage " + restored.mAppPtr + " OnPermissionsDone"));
    }

    @Test
    public void refusedRequiredPermissionFinishesTheActivity() {
        AppHost.answerPermissions(activity, Manifest.permission.ACCESS_WIFI_STATE);
        assertTrue(activity.isFinishing());
        assertFalse(Engine.calls().contains("nativeOnMessage " + handle + " OnPermissionsDone"));
    }

    @Test
    public void newIntentReachesTheEngine() {
        controller.newIntent(new Intent().putExtra("intent_cmd", "next").putExtra("intent_pkg", "com.example.other")
                .setData(Uri.parse("http://media.example/a.mp4")));
        assertTrue(Engine.calls().contains("nativeOnNewIntent " + handle + " next http://media.example/a.mp4 com.example.other"));
    }

    @Test
    public void touchesAndKeysReachTheEngineButNotTheControllersBackKey() {
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0);
        activity.dispatchTouchEvent(touch);
        assertTrue(Engine.calls().contains("nativeOnTouchEvent " + handle + " 0 " + touch.getRawX() + " " + touch.getRawY()));

        KeyEvent trigger = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
        assertFalse(activity.dispatchKeyEvent(trigger));
        assertTrue(Engine.calls().contains("nativeOnKeyEvent " + handle + " 0 97"));

        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
        assertTrue(activity.dispatchKeyEvent(back));
        assertFalse(Engine.calls().contains("nativeOnKeyEvent " + handle + " 1 4"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void engineCallsStartOtherAppsAndShortcuts() {
        shadowOf(activity).clearNextStartedActivities();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);

        activity.sendIntent("com.example.game", "level=2");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        assertEquals("level=2", started.getStringExtra("command"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

        activity.sendIntent("shortcut", null);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        activity.sendIntent("com.example.missing", "x");
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.createShortcut("play:42", "Movie 42");
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Movie 42", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent relaunch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(OtoyActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("play:42", relaunch.getStringExtra("intent_cmd"));
        assertEquals("shortcut", relaunch.getStringExtra("intent_pkg"));

        assertFalse(activity.isSocialAppInstalled());
        PackageInfo rooms = new PackageInfo();
        rooms.packageName = "com.oculus.rooms";
        packages.installPackage(rooms);
        assertTrue(activity.isSocialAppInstalled());

        activity.Shutdown();
        assertTrue(activity.isFinishing());
    }
}
