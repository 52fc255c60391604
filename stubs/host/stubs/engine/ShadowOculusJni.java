// Stand-in for the native engine (library luajit-oculus): creating and destroying the native app.
// Each app gets a new non-zero handle.
package stubs.engine;

import android.app.Activity;

import com.soltato.orbx.OculusJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OculusJni.class)
public class ShadowOculusJni {
  private static long lastHandle = 0;

  @Implementation
  protected long nativeOnCreate(Activity activity, int deviceType, String intentCommand, String intentUri, String fromPackage) {
    long handle = ++lastHandle;
    Engine.record("nativeOnCreate", handle, deviceType, intentCommand, intentUri, fromPackage);
    return handle;
  }

  @Implementation
  protected void nativeOnDestroy(long handle) {
    Engine.record("nativeOnDestroy", handle);
  }
}
