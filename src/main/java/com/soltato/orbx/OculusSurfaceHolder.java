/*
 * Makes a new SurfaceView the activity's content and forwards the surface's create, change and
 * destroy callbacks to native code along with the app handle. Once onDestroy zeroes the handle,
 * every callback is skipped.
 */
package com.soltato.orbx;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class OculusSurfaceHolder implements SurfaceHolder.Callback {
    /**
     * Its own copy of the handle passed in; zero means there is no native instance, and all three
     * callbacks test for it.
     */
    private long mAppPtr;

    OculusSurfaceHolder(Activity activity, long mAppPtr) {
        this.mAppPtr = mAppPtr;

        // So we can listen for events...
        SurfaceView surfaceView = new SurfaceView(activity);
        // setContentView replaces any content the activity already had.
        activity.setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    public void onDestroy() {
        mAppPtr = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mAppPtr != 0) {
            OculusJni.nativeOnSurfaceCreated(mAppPtr, holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mAppPtr != 0) {
            OculusJni.nativeOnSurfaceChanged(mAppPtr, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mAppPtr != 0) {
            OculusJni.nativeOnSurfaceDestroyed(mAppPtr);
        }
    }
}
