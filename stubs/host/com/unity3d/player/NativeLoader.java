// Stand-in for the Unity runtime's native library loader (com.unity3d.player.NativeLoader): Unity
// is an engine and is not rebuilt. It only counts the unloads, for the run to read.
package com.unity3d.player;

public class NativeLoader {
  public static volatile int unloads;

  private static boolean unload() {
    unloads++;
    return true;
  }
}
