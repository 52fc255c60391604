// Stand-in for the Android support library's lifecycle component (android.arch.lifecycle).
package android.arch.lifecycle;

public interface LifecycleOwner {
  Lifecycle getLifecycle();
}
