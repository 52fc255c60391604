/*
 * Checks for or downloads one file under the ORBX folder on external storage through native code,
 * and reports the outcome to the requesting package as progress intents. onStartCommand parses the
 * JSON command and reports 1.0 at once when the destination is inside ORBX and native code finds
 * the file in place; otherwise it queues the intent on one background thread. There onHandleIntent
 * repeats both checks, starts the native download and polls progress until it is done or fails,
 * then stopSelf runs with that request's start id.
 */
package com.soltato.download;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class DownloadService extends Service {
    public static final String TAG = "DownloadService";

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Picks what onStartCommand returns for queued requests; the constructor sets it false, so the
     * result is START_NOT_STICKY and a killed service doesn't get the intent back.
     */
    private boolean mRedelivery;

    static {
        // Provides the three native methods below; OculusJni loads a library of the same name, and
        // the runtime loads it only once per class loader.
        System.loadLibrary("luajit-oculus");
    }

    /**
     * A true result is taken to mean the file is already in place: both callers then report
     * progress 1.0 and skip the download.
     */
    public native static boolean nativeCheckFile(String url, String path, Integer id, String obb_path, String cache_path);
    /**
     * out_error is a one-element array that native code can fill with error text; false is
     * reported as failure with that text, and true leads to progress polling.
     */
    public native static boolean nativeDownloadFile(String url, String path, Integer id, String obb_path, String cache_path, String [] out_error);
    /**
     * Polled by onHandleIntent: 1.0 or more ends as done, and a negative value or any text in
     * out_error ends as failed.
     */
    public native static float nativeGetDownloadProgress(String [] out_error);

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService.this.onHandleIntent((Intent) msg.obj);
            // stopSelf(startId) stops the service only if this is the latest start id, so requests
            // queued after this one keep it running.
            DownloadService.this.stopSelf(msg.arg1);
        }
    }

    public DownloadService() {
        Log.d(TAG, "CTOR");
        setIntentRedelivery(false);
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // A single worker thread handles queued requests one at a time, so a long progress loop
        // delays every later download.
        HandlerThread thread = new HandlerThread("OrbxDownloadService");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Make sure cached file is okay, then send done message using id
        int intent_id = intent.getIntExtra("intent_id", -1);
        String cmd = intent.getStringExtra("intent_cmd");
        // A missing or invalid command is taken as empty, which names no destination inside ORBX/.
        JSONObject jo_cmd = new JSONObject();
        String pkg = intent.getStringExtra("intent_pkg");

        try {
            jo_cmd = new JSONObject(cmd == null ? "{}" : cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String dest = jo_cmd.optString("file");
        String remote_url = jo_cmd.optString("remote_url");

        String local_path = jo_cmd.optString("local_path");
        // Parts are joined by plain concatenation, so local_path needs its own trailing slash:
        // "videos/" plus "a.mp4" gives <storage>/ORBX/videos/a.mp4.
        String obb_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ORBX/";
        String cache_path = getCacheDir().getAbsolutePath();
        String output_path = obb_path + local_path;

        // The && skips the native check when the path leaves ORBX; both checks run on the main
        // thread.
        boolean check = isInsideFolder(obb_path, output_path + dest)
                && nativeCheckFile(remote_url + dest, output_path + dest, intent_id, obb_path, cache_path);
        if (check) {
            float progress = 1.0f;
            String err_str = "";
            float elap = 0.0f;
            sendProgressUpdate(pkg, intent_id, progress, err_str, elap);

            // Stops with this start id only, after the downloads queued before it, so none of them is
            // dropped when an already-cached file is requested.
            mServiceHandler.post(() -> stopSelf(startId));
            return START_NOT_STICKY;
        }

        // arg1 carries the start id so the handler can pass it to stopSelf once this request is
        // handled.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    protected void onHandleIntent(Intent intent) {
        long start = SystemClock.elapsedRealtime();
        Log.d(TAG, "onHandleIntent intent: " + intent.toString());

        // Get download process intent id
        int intent_id = intent.getIntExtra("intent_id", -1);
        Log.d(TAG, "onHandleIntent intent_id: " + intent_id);

        String cmd = intent.getStringExtra("intent_cmd");
        Log.d(TAG, "onHandleIntent intent_cmd: " + cmd);

        String pkg = intent.getStringExtra("intent_pkg");
        Log.d(TAG, "onHandleIntent intent_pkg: " + pkg);

        int progress_refresh = intent.getIntExtra("progress_refresh_ms", 500);

        JSONObject jo_cmd = new JSONObject();

        try {
            jo_cmd = new JSONObject(cmd == null ? "{}" : cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String dest = jo_cmd.optString("file");
        String remote_url = jo_cmd.optString("remote_url");

        String local_path = jo_cmd.optString("local_path");
        String obb_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ORBX/";
        String cache_path = getCacheDir().getAbsolutePath();
        Log.d(TAG, "DownloadService:onHandleIntent cachedir " + cache_path);

        String output_path = obb_path + local_path;

        String remote_full_path = remote_url + dest;
        String dest_full_path = output_path + dest;

        // A path that failed this test in onStartCommand is still queued, since check is false
        // either way; here it is rejected with progress -1 and a message.
        if (!isInsideFolder(obb_path, dest_full_path)) {
            float progress = -1.0f;
            float elap = (SystemClock.elapsedRealtime() - start) / 1000.0f;
            sendProgressUpdate(pkg, intent_id, progress, "Invalid destination path", elap);

            Log.d(TAG, "Destination outside of " + obb_path + " for " + dest);
            return;
        }

        // Reports 1.0 without downloading when native code now finds the file in place.
        boolean check = nativeCheckFile(remote_full_path, dest_full_path, intent_id, obb_path, cache_path);
        if (check) {
            float progress = 1.0f;
            String err_str = "";
            float elap = (SystemClock.elapsedRealtime() - start) / 1000.0f;
            sendProgressUpdate(pkg, intent_id, progress, err_str, elap);

            return;
        }

        String[] err = new String[]{""};

        if (!nativeDownloadFile(remote_full_path, dest_full_path, intent_id, obb_path, cache_path, err)) {
            float progress = -1.0f;
            float elap = (SystemClock.elapsedRealtime() - start) / 1000.0f;
            sendProgressUpdate(pkg, intent_id, progress, err[0], elap);

            Log.d(TAG, "nativeDownloadFile FAILS for " + dest + " " + err[0]);
            return;
        }

        SystemClock.sleep(500);
        // Exits once native progress reaches 1.0, or as failed (-1) once native code reports an
        // error; a download that stalls without one keeps this thread polling.
        while (true)
        {
            float progress = nativeGetDownloadProgress(err);
            if (!err[0].isEmpty()) {
                // Any error text overrides the reported progress, so the update below carries -1
                // and the loop ends.
                progress = -1.0f;
            }
            float elap = (SystemClock.elapsedRealtime() - start) / 1000.0f;
            sendProgressUpdate(pkg, intent_id, progress, err[0], elap);

            if (progress >= 1.0f || progress < 0.0f) { // DONE or FAILED
                break;
            }

            SystemClock.sleep(progress_refresh);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the base must be
     * followed by a separator: <storage>/ORBX/../x becomes <storage>/x and fails, as do
     * <storage>/ORBX2/a and the folder itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends an explicit intent to the class pkg + ".OrbxProgressService" inside pkg, so
     * "com.example.app" targets "com.example.app.OrbxProgressService". The intent carries the id,
     * progress, error text and elapsed seconds.
     */
    private void sendProgressUpdate(String pkg, int id, float progress, String error_msg, float elap_secs) {
        String srv = pkg + ".OrbxProgressService";
        Intent next = new Intent("com.soltato.orbx.PROGRESS");
        next.setClassName(pkg, srv);
        next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        next.putExtra("intent_id", id);
        next.putExtra("progress", progress);
        next.putExtra("error_msg", error_msg);
        next.putExtra("elap_secs", elap_secs);

        Log.d(TAG, String.format("sendProgressUpdate id %d %f to %s %s", id, progress, pkg, srv));

        startService(next);
    }
}
