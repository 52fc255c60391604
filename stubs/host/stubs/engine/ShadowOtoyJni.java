// Stand-in for the native engine (library luajit-oculus): the entry points of OtoyJni only record
// what reaches them; no key is consumed.
package stubs.engine;

import android.app.Activity;
import android.view.Surface;

import com.soltato.orbx.OtoyJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OtoyJni.class)
public class ShadowOtoyJni {
  @Implementation
  protected static void nativeSetupJava(Activity activity, String fileDir, String codeDir) {
    Engine.record("nativeSetupJava", activity.getClass().getSimpleName());
  }

  @Implementation
  protected static void nativeOnResume(long appPtr) {
    Engine.record("nativeOnResume", appPtr);
  }

  @Implementation
  protected static void nativeOnPause(long appPtr) {
    Engine.record("nativeOnPause", appPtr);
  }

  @Implementation
  protected static void nativeOnSurfaceCreated(long appPtr, Surface surface) {
    Engine.record("nativeOnSurfaceCreated", appPtr);
  }

  @Implementation
  protected static void nativeOnSurfaceChanged(long appPtr, int width, int height) {
    Engine.record("nativeOnSurfaceChanged", appPtr, width, height);
  }

  @Implementation
  protected static void nativeOnSurfaceDestroyed(long appPtr) {
    Engine.record("nativeOnSurfaceDestroyed", appPtr);
  }

  @Implementation
  protected static void nativeOnNewIntent(long appPtr, String cmd, String address, String fromPackage) {
    Engine.record("nativeOnNewIntent", appPtr, cmd, address, fromPackage);
  }

  @Implementation
  protected static void nativeOnMessage(long appPtr, String cmd) {
    Engine.record("nativeOnMessage", appPtr, cmd);
  }

  @Implementation
  protected static void nativeOnTouchEvent(long appPtr, int type, float x, float y) {
    Engine.record("nativeOnTouchEvent", appPtr, type, x, y);
  }

  @Implementation
  protected static boolean nativeOnKeyEvent(long appPtr, int type, int keyCode) {
    Engine.record("nativeOnKeyEvent", appPtr, type, keyCode);
    return false;
  }
}
