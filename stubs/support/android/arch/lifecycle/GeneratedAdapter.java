// Stand-in for the Android support library's lifecycle component (android.arch.lifecycle).
package android.arch.lifecycle;

/**
 * Implemented by the class named {@code <Observer>_LifecycleAdapter} that maps events onto the
 * observer's methods.
 */
public interface GeneratedAdapter {
  void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger);
}
