/*
 * Acquires a Wi-Fi multicast lock so the device receives multicast packets, returning quietly if
 * the Wi-Fi service or the lock is unavailable.
 */
package com.soltato.common;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

public class OmpDevice {
  public static void enableMulticast(Activity activity, int network) {
    WifiManager wm = (WifiManager) activity.getBaseContext().getSystemService(Context.WIFI_SERVICE);
    if (wm == null) return;
    WifiManager.MulticastLock multiLock = wm.createMulticastLock("OMP multicast");
    if (multiLock == null) return;
    multiLock.acquire();
  }
}
