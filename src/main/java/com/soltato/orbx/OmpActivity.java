/*
 * Ties an activity's create, pause, resume and destroy lifecycle events to native code. The
 * constructor prepares the native side with the activity's code path and code cache directory. On
 * create, it stores a native handle in the activity's mAppPtr, builds the surface holder and calls
 * PostCreate. Pause and resume are forwarded only while the handle is nonzero.
 */
package com.soltato.orbx;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.util.Log;

class OmpActivity implements LifecycleObserver {
    private OculusSurfaceHolder mSurfaceHolder;
    private OculusJni mJniOculus;
    private OtoyActivity mActivity;

    OmpActivity(OtoyActivity activity) {
        Log.d("ORBX", "Activity Omp ctor");

        mActivity = activity;

        mJniOculus = new OculusJni();
        OtoyJni.nativeSetupJava(mActivity, mActivity.getPackageCodePath(), mActivity.getCodeCacheDir().getAbsolutePath());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void create() {
        // The handle written here is read by the pause, resume and destroy methods below, which
        // treat zero as no instance.
        mActivity.mAppPtr = mJniOculus.nativeOnCreate(mActivity, OtoyActivity.mDeviceType.ordinal(), mActivity.mIntentCommand, mActivity.mIntentUri, mActivity.mFromPackage);
        // The holder keeps its own copy of the handle; destroy zeroes it with the activity's.
        mSurfaceHolder = new OculusSurfaceHolder(mActivity, mActivity.mAppPtr);
        mActivity.PostCreate();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void destroy() {
        Log.d("ORBX", "Activity:onDestroy");

        // A destroy that isn't finishing, such as one for a configuration change, keeps the native
        // instance and its handle.
        if (mActivity.isFinishing()) {
            if (mJniOculus != null) {
                mJniOculus.nativeOnDestroy(mActivity.mAppPtr);
            }

            // Zeroing the handles stops later pause, resume or surface calls from reaching freed
            // native state.
            mSurfaceHolder.onDestroy();
            mActivity.mAppPtr = 0;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void Pause() {
        Log.d("ORBX", "Activity:onPause focus = " + mActivity.hasWindowFocus());

        if (mActivity.mAppPtr != 0) {
            OtoyJni.nativeOnPause(mActivity.mAppPtr);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void Resume() {
        Log.d("ORBX", "Activity:onResume focus = " + mActivity.hasWindowFocus());

        if (mActivity.mAppPtr != 0) {
            OtoyJni.nativeOnResume(mActivity.mAppPtr);
        }
    }
}
