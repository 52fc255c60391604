package com.soltato.orbx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.soltato.orbx.mediaplayer.vr";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gearvrStore";
    public static final int VERSION_CODE = 94;
    public static final String VERSION_NAME = "3.2.15";
    // Fields from product flavor: gearvrStore
    public static final String buildABIType = "armeabi-v7a";
}
