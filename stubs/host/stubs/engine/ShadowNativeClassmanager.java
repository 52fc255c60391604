// Stand-in for the native engine (library luajit-oculus): crash reporting setup is only recorded.
package stubs.engine;

import com.soltato.common.NativeClassmanager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeClassmanager.class)
public class ShadowNativeClassmanager {
  @Implementation
  protected static void setupBreakpad(String crashDumpPath) {
    Engine.record("setupBreakpad", crashDumpPath);
  }
}
