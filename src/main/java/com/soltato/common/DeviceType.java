package com.soltato.common;

/**
 * Enumeration Wrapper for the different types of display device
 */
public enum DeviceType {
    /**
     * Reordering these constants changes their ordinal() values; appending keeps existing ones.
     */
    WINDOWED, ODG, GEARVR, OCULUSGO, DAYDREAM, CARDBOARD
}
