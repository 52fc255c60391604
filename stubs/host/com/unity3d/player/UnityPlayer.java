// Stand-in for the Unity runtime's player (com.unity3d.player.UnityPlayer): Unity is an engine and
// is not rebuilt. This class has what UnityPlayerInterface looks up by reflection, runs a main
// thread with its own message handler, and keeps what it was given where a run can read it.
// Robolectric cannot read dex files, so UnityViewer's DexClassLoader finds it through its parent.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
  /** The player made last, for the run to read. */
  public static volatile UnityPlayer last;

  public final String packageCodePath;
  public final Surface[] displays = new Surface[2];
  public final List<InputEvent> events = Collections.synchronizedList(new ArrayList<>());
  public volatile boolean resumed;
  public volatile boolean focused;
  private final MainThread mainThread = new MainThread();

  public UnityPlayer(ContextWrapper context) {
    packageCodePath = context.getPackageCodePath();
    mainThread.start();
    last = this;
  }

  public void displayChanged(int display, Surface surface) {
    displays[display] = surface;
  }

  public void resume() {
    resumed = true;
  }

  public void pause() {
    resumed = false;
  }

  public void windowFocusChanged(boolean hasFocus) {
    focused = hasFocus;
  }

  public boolean injectEvent(InputEvent event) {
    events.add(event);
    return true;
  }

  /** True once the main thread has ended on a QUIT run state. */
  public boolean hasQuit() {
    return mainThread.getState() == Thread.State.TERMINATED;
  }

  enum RunState {
    RUNNING, QUIT
  }

  static class MainThread extends Thread {
    volatile Handler handler;

    @Override
    public void run() {
      Looper.prepare();
      handler = new Handler(Looper.myLooper(), message -> {
        if (message.obj == RunState.QUIT) {
          Looper.myLooper().quit();
        }
        return true;
      });
      Looper.loop();
    }
  }
}
