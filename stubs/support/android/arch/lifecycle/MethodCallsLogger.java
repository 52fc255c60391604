// Stand-in for the Android support library's lifecycle component (android.arch.lifecycle).
package android.arch.lifecycle;

import java.util.HashSet;
import java.util.Set;

/**
 * Lives for one dispatch of one event, so that a method reached more than one way runs once.
 */
public class MethodCallsLogger {
  private final Set<String> approved = new HashSet<>();

  public boolean approveCall(String name, int type) {
    return approved.add(type + ":" + name);
  }
}
