/*
 * Declares native calls that create a native instance, returning its handle as a long, destroy it
 * by handle, and query the device; the static block loads their library.
 */
package com.soltato.orbx;

import android.app.Activity;

public class OculusJni extends OtoyJni {

    public native long nativeOnCreate(Activity activity, int deviceType, String intentCommand, String intentUri, String fromPackage);
    public native void nativeOnDestroy(long handle);
    public native boolean nativeIsGearVr();

    static {
        /** Load the native library */
        System.loadLibrary("luajit-oculus");
    }

    public OculusJni() {

    }
}
