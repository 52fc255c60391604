// Stand-in for the Android support library's AppCompatActivity (android.support.v7.app), which no
// registry here serves: an Activity that owns a lifecycle, and nothing more.
package android.support.v7.app;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;

/**
 * The lifecycle gets ON_CREATE, ON_START and ON_RESUME once the activity's own callback has
 * returned, and ON_PAUSE, ON_STOP and ON_DESTROY before it runs.
 */
public class AppCompatActivity extends Activity implements LifecycleOwner {
  private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

  /**
   * Events arrive through the activity's own callback registration and its Pre/Post hooks, not
   * through an attached fragment as in the support library.
   */
  public AppCompatActivity() {
    registerActivityLifecycleCallbacks(new Dispatcher());
  }

  @Override
  public Lifecycle getLifecycle() {
    return mLifecycleRegistry;
  }

  private class Dispatcher implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
      mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
      mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
      mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
      mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onActivityPreStopped(Activity activity) {
      mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
      mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Empty here, whereas the support library marks the lifecycle created when state is saved.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }
}
