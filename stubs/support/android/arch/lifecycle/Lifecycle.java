// Stand-in for the Android support library's lifecycle component (android.arch.lifecycle), which
// no registry here serves: only the members this project calls.
package android.arch.lifecycle;

public abstract class Lifecycle {
  public abstract void addObserver(LifecycleObserver observer);

  public enum Event {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
  }
}
