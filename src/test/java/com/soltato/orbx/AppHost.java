package com.soltato.orbx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.soltato.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The phone's part: launches the app, sends the surface events and answers the permission
 * request as the system and the user would.
 */
public final class AppHost {
    private AppHost() {
    }

    public static ActivityController<OtoyActivity> launch(Intent intent) {
        return Robolectric.buildActivity(OtoyActivity.class, intent).setup();
    }

    private static ShadowSurfaceView.FakeSurfaceHolder surface(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
    }

    public static void surfaceShown(Activity activity, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = surface(activity);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, width, height);
        }
    }

    public static void surfaceGone(Activity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = surface(activity);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** The permissions the app asks for, answered: all granted but those in refused. */
    public static List<String> answerPermissions(Activity activity, String... refused) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean granted = !Arrays.asList(refused).contains(names[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return Arrays.asList(names);
    }

    /**
     * Starts DownloadService as another app would, and hands each progress update that it sends
     * back to the caller to onProgress, up to the last one (1.0 done, -1 failed).
     */
    public static void download(Intent intent, Consumer<Intent> onProgress) {
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        Wait.until("the last progress", () -> {
            Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (update == null) {
                return false;
            }
            onProgress.accept(update);
            return Math.abs(update.getFloatExtra("progress", 0)) == 1.0f;
        });
    }

    /** The device's Wi-Fi, switched on or off and connected to networkId (-1 for none). */
    public static WifiManager wifi(Context context, boolean enabled, int networkId) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    /** A Unity runtime package (a zip holding classes.dex) where media.example keeps it, under root. */
    public static void unityRuntime(File root, String version) throws IOException {
        File runtime = new File(root, "media/unity/" + version + "/armeabi-v7a/unity.orbx");
        runtime.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(runtime))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035".getBytes());
        }
    }
}
