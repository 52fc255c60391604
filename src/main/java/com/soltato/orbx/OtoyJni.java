/*
 * Declares the Java side of the native engine's interface as static native methods with no Java
 * logic. Every method except nativeSetupJava takes the appPtr handle first, and OtoyActivity
 * passes its mAppPtr there. The calls cover setup, lifecycle, surface and frame events, input and
 * intents, and pose and projection updates passed as float arrays.
 */
package com.soltato.orbx;

import android.app.Activity;
import android.view.Surface;

public class OtoyJni
{
    public static native void nativeSetupJava(final Activity activity, final String fileDir, final String codeDir);
    public static native void nativeSetDoStereo(final long appPtr, final boolean bEnable);

    public static native void nativeOnResume(final long appPtr);
    public static native void nativeOnPause(final long appPtr);

    public static native void nativeOnSurfaceCreated(final long appPtr, final Surface surface);
    public static native void nativeOnSurfaceChanged(final long appPtr, final int width, final int height);
    public static native void nativeOnSurfaceDestroyed(final long appPtr);
    public static native void nativeOnDrawFrame(final long appPtr);

    public static native void nativeOnNewIntent(final long appPtr, final String cmd, final String address, final String fromPackage);
    public static native void nativeOnMessage(final long appPtr, final String cmd);
    public static native void nativeOnTouchEvent(final long appPtr, final int type, final float x, final float y);
    /**
     * Returns true when native code consumed the key, and OtoyActivity then skips default
     * handling.
     */
    public static native boolean nativeOnKeyEvent(final long appPtr, final int type, final int keyCode);

    public static native boolean  hasCustomSensorToDisplay(final long appPtr);
    public static native float[]  getSensorToDisplay(final long appPtr);
    public static native void updateEyeProjection(final long appPtr, float[] leftProj, float[] rightProj);
    public static native void updateHeadPose(final long appPtr, float[] headPose);
    public static native void updateObjectPose(final long appPtr, float[] objectPose);
    public static native void updateVideoProjection(final long appPtr, float[] videoProj);
}
