// Stand-in for the native engine (library luajit-oculus): what the Java side hands to it. Each
// call that reaches the engine's shadows is recorded here, in order, as "name arg arg ...".
package stubs.engine;

import java.util.ArrayList;
import java.util.List;

public final class Engine {
  private static final List<String> calls = new ArrayList<>();

  private Engine() {
  }

  static synchronized void record(String name, Object... args) {
    StringBuilder line = new StringBuilder(name);
    for (Object arg : args) {
      line.append(' ').append(arg);
    }
    calls.add(line.toString());
  }

  /** Every call recorded in this run, oldest first. */
  public static synchronized List<String> calls() {
    return new ArrayList<>(calls);
  }
}
