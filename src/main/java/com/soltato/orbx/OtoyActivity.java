/*
 * Hosts a native engine in an Android activity: it picks a device type once per process, keeps the
 * window fullscreen, always on and at full brightness, and reads launch intents into a command, a
 * URI and a source package. Input goes to native code through OtoyJni along with the mAppPtr
 * handle: touch events except on the OCULUSGO type, and key events other than swallowed controller
 * back presses. New intents are parsed the same way and forwarded to native code. PostCreate runs
 * the runtime permission flow and then sends "OnPermissionsDone". Other public methods finish the
 * activity, launch other apps, add home-screen shortcuts and expose display metrics.
 */
package com.soltato.orbx;

import android.Manifest;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.soltato.common.DeviceType;
import com.soltato.common.EnsurePermissions;

import java.util.Objects;

public class OtoyActivity extends AppCompatActivity
{
    public static final String TAG = "ORBX";

    /**
     * Computed once when the class loads, so every instance in the process shares one value, and
     * static methods such as getDoStereo can read it without an activity.
     */
    public static final DeviceType mDeviceType = initializeDeviceType();
    /**
     * Filled once in onCreate from the default display; nothing shown here refreshes it after
     * rotation or resizing.
     */
    protected DisplayMetrics mMetrics = new DisplayMetrics();
    /**
     * An empty string means absent for all three intent fields; setIntentStrings turns any null it
     * reads into "", so the comparisons against "" stay valid.
     */
    protected String mIntentCommand = "";
    protected String mIntentUri = "";
    protected String mFromPackage = "";
    LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * Input source of the last KEYCODE_BUTTON_B event; it is reset to 0 once a swallowed back
     * press ends.
     */
    protected int mControllerSourceID = 0;
    protected boolean mIsOculusGo = false;
    /**
     * Handle passed first to every OtoyJni call made here; it stays 0 until assigned, and only the
     * permission callback checks it before sending.
     */
    protected long mAppPtr = 0;

    /**
     * Reads the command extra ("intent_cmd"), the data URI and the source package extra
     * ("intent_pkg") into the fields. With a null intent, all three keep their earlier values.
     */
    void setIntentStrings(Intent intent)
    {
        if (intent != null)
        {
            Log.d(TAG, "Activity Otoy intent: " + intent.toString());
            mIntentCommand = intent.getStringExtra("intent_cmd");
            if (mIntentCommand == null)
                mIntentCommand = "";
        }

        if (intent != null)
        {
            Uri data = intent.getData();
            if (data != null)
            {
                mIntentUri = data.toString();
                if (mIntentUri == null)
                    mIntentUri = "";
            }
        }

        if (intent != null)
        {
            mFromPackage = intent.getStringExtra("intent_pkg");
            if (mFromPackage == null)
                mFromPackage = "";
        }

        // The referrer is looked up only when a command came with no named source; a shortcut
        // launch sets "intent_pkg" to "shortcut", so this block is skipped for it.
        if (!Objects.equals(mIntentCommand, "") && Objects.equals(mFromPackage, ""))
        {
            // detect the calling packagename from Android referrer
            Uri referrer = null;

            // getReferrer exists from API 22 on; on older systems the package stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                referrer = getReferrer();

            // For an android-app referrer URI, the host part is the calling package name.
            if (referrer != null)
                mFromPackage = referrer.getHost();
        }

        if (!Objects.equals(mIntentCommand, ""))
            Log.d(TAG, "Activity Otoy mIntentCommand: " + mIntentCommand);

        if (!Objects.equals(mFromPackage, ""))
            Log.d(TAG, "Activity Otoy mFromPackage: " + mFromPackage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "Activity Otoy:onCreate");
        super.onCreate(savedInstanceState);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        Log.d(TAG, "Device manufacturer " +manufacturer);
        Log.d(TAG, "Device model " +model);
        Log.d(TAG, "MainActivity:onCreate Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // Same model comparison that initializeDeviceType uses to choose OCULUSGO.
        mIsOculusGo = model.equals("Pacific");

        String appName = getApplicationContext().getResources().getString(R.string.app_name);
        String appVer = getApplicationContext().getResources().getString(R.string.app_version);
        Log.d(TAG, "App: " + appName);
        Log.d(TAG, "Ver: " + appVer);

        setImmersiveSticky();
        
        View decorView = getWindow().getDecorView();
        // The system can bring the bars back, for example on some user gestures; when the
        // fullscreen flag is found cleared, immersive mode is applied again.
        decorView.setOnSystemUiVisibilityChangeListener(
                (visibility) ->
                {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        setImmersiveSticky();
                    }
                });

        setIntentStrings(getIntent());

        Log.d(TAG, "Activity Otoy onCreate  before ctor");
        // The OmpActivity observer is registered on this activity's lifecycle, so it receives its
        // lifecycle events from here on.
        getLifecycle().addObserver(new OmpActivity(this));
        Log.d(TAG, "Activity Otoy onCreate  after ctor");

        // Stops the screen from dimming or sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // force max brightness
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // 1.0f is the top of the 0 to 1 brightness range and overrides the user setting for this
        // window only.
        lp.screenBrightness = 1.0f;
        this.getWindow().setAttributes(lp);
    }

    public void Shutdown()
    {
        finish();
    }
    /**
     * From API 23, dangerous permissions are granted at run time, so they go through the
     * EnsurePermissions fragment and the done message is sent from its callback. Older systems
     * grant them at install, so the message is sent at once.
     */
    public void PostCreate()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Looking up the fragment by tag first keeps repeated calls from adding a second
            // instance.
            EnsurePermissions permissions = (EnsurePermissions) getFragmentManager().findFragmentByTag("EnsurePermissions");
            if (permissions == null)
            {
                permissions = EnsurePermissions.newInstance();
                getFragmentManager().beginTransaction().add(permissions, "EnsurePermissions").commit();
            }

            permissions.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "Read from the external storage", true);
            permissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Write to the external storage", true);
            permissions.requestPermission(Manifest.permission.ACCESS_WIFI_STATE, "Required for streaming capabilities", true);
            // The camera is requested for every device type except GEARVR.
            if (OtoyActivity.mDeviceType != DeviceType.GEARVR)
                permissions.requestPermission(Manifest.permission.CAMERA, "Use the camera", false);

            permissions.checkPermissions(getBaseContext(),
                ()->
                {
                    if (mAppPtr != 0)
                    {
                        Log.d(TAG, "Activity Otoy:PostCreate PermissionsDone");
                        OtoyJni.nativeOnMessage(mAppPtr, "OnPermissionsDone");
                    }
                });
        }
        else
        {
            Log.d(TAG, "Activity Otoy:PostCreate PermissionsDone");
            OtoyJni.nativeOnMessage(mAppPtr, "OnPermissionsDone");
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(TAG, "Activity Otoy:onNewIntent");
        setIntentStrings(intent);
        OtoyJni.nativeOnNewIntent(mAppPtr, mIntentCommand, mIntentUri, mFromPackage);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "Activity Otoy:onWindowFocusChanged " + hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d(TAG, "Activity Otoy:onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Native code gets only the masked action (for example ACTION_DOWN, with the pointer index
        // bits removed) and the raw screen coordinates of the first pointer, not view-relative
        // ones.
        if (mDeviceType != DeviceType.OCULUSGO)
            OtoyJni.nativeOnTouchEvent(mAppPtr, event.getActionMasked(), event.getRawX(), event.getRawY());
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // On the ODG type, events with device id -1 skip both the back-key filter and native code.
        if ((mDeviceType == DeviceType.ODG) && (event.getDeviceId() == -1))
        {
            return super.dispatchKeyEvent(event);
        }

        // keep track of the controller source id for back key discard
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
            mControllerSourceID = event.getSource();
        else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (mControllerSourceID == event.getSource()))
        {
            // ignore back message from the controller
            Log.d(TAG, "Activity Otoy:dispatchKeyEvent discard controller back");
            // Example: a B press from source S stores S; the next BACK down from S is swallowed,
            // then BACK up from S is swallowed and resets the field to 0, so a later BACK is
            // dispatched normally.
            if (event.getAction() == KeyEvent.ACTION_UP)
                mControllerSourceID = 0;
            
            // Returning true marks the event consumed, so neither native code nor the default back
            // handling sees it.
            return true;
        }

        // Native code gets only the action and key code; when it returns false, default handling
        // runs, which for BACK can finish the activity.
        boolean nativeHandled = OtoyJni.nativeOnKeyEvent(mAppPtr, event.getAction(), event.getKeyCode());
        return nativeHandled || super.dispatchKeyEvent(event);  
    }

    /**
     * Detection order: the ODG-only method check wins, otherwise the build flavor picks
     * GearVR/Go or Daydream, otherwise WINDOWED.
     */
    private static DeviceType initializeDeviceType()
    {
        // Stays WINDOWED when the method lookup fails and the flavor matches none of the names
        // below.
        DeviceType deviceType = DeviceType.WINDOWED;
        try
        {
            // only ODG devices expose SurfaceView.extendSurface(boolean)
            SurfaceView.class.getMethod("extendSurface", boolean.class);
            deviceType = DeviceType.ODG;
        }
        catch (NoSuchMethodException e)
        {
            // The gearvrStore flavor takes this branch whenever the method is missing, so DAYDREAM
            // is never returned.
            if ((BuildConfig.FLAVOR.contains("oculus")) || (BuildConfig.FLAVOR.contains("gearvrStore")))
            {
                deviceType = Build.MODEL.equals("Pacific") ? DeviceType.OCULUSGO : DeviceType.GEARVR;
            }
            else if (BuildConfig.FLAVOR.contains("daydream"))
                deviceType = DeviceType.DAYDREAM;
        }
        return deviceType;
    }

    /**
     * Every device type except WINDOWED counts as stereo.
     */
    protected static boolean getDoStereo()
    { return mDeviceType != DeviceType.WINDOWED; }

    /**
     * Returns the field itself, so callers share the activity's own metrics object.
     */
    public DisplayMetrics getDisplayMetrics() { return mMetrics; }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case maps to false.
     */
    public boolean isSocialAppInstalled()
    {
        try
        {
            getPackageManager().getPackageInfo("com.oculus.rooms", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Hides the status and navigation bars and lays content out beneath them; with the sticky
     * flag, a swipe shows the bars only briefly and leaves the hide flags set.
     */
    void setImmersiveSticky()
    {
        Log.d(TAG, "Activity setImmersiveSticky");
        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  
    }

    /**
     * Starts another app's launch activity, or the home screen when package_name is "shortcut". A
     * non-null command is added as the "command" extra, for app launches only. Start failures are
     * caught and logged, not thrown.
     */
    public void sendIntent(String package_name, String command)
    {
        Intent intent;
        Log.d(TAG, "Activity Otoy:sendIntent " + package_name + " " + command);
        if (Objects.equals(package_name, "shortcut"))
        {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
        }
        else
        {
            intent = getPackageManager().getLaunchIntentForPackage(package_name);
            if (intent == null)
            {
                Log.d(TAG, "Activity Otoy:sendIntent startActivity " + intent + " not found!");
                return;
            }
            if (command != null)
                intent.putExtra("command", command);
        }

        try
        {
            // Together with overridePendingTransition(0, 0), this suppresses the switch animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        catch (ActivityNotFoundException e)
        {
            Log.d(TAG, "Activity Otoy:sendIntent startActivity " + intent + " not found!");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Activity Otoy:sendIntent threw exception " + e);
        }
    }

    /**
     * Asks the launcher to add a home-screen shortcut through the INSTALL_SHORTCUT broadcast. The
     * shortcut relaunches this app with "intent_cmd" set to cmd and "intent_pkg" set to
     * "shortcut", which setIntentStrings reads back into mIntentCommand and mFromPackage.
     */
    public void createShortcut(String cmd, String label)
    {
        Intent launcher = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        launcher.putExtra("intent_cmd", cmd);
        launcher.putExtra("intent_pkg", "shortcut");
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(shortcut);
        Log.e(TAG, "Activity Otoy:createShortcut " + launcher);
    }

    /**
     * Only logs which trim level arrived; nothing is released here.
     */
    @Override
    public void onTrimMemory(int level)
    {
        // Determine which lifecycle or system event was raised.
        switch (level) {

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_RUNNING_MODERATE");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_RUNNING_LOW");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_UI_HIDDEN");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_BACKGROUND");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_MODERATE");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Log.e(TAG, "Activity Otoy:onTrimMemory TRIM_MEMORY_COMPLETE");
                break;

            default:
                Log.e(TAG, "Activity Otoy:onTrimMemory default");
                break;
        }
    }
}
