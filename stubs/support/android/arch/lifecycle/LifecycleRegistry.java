// Stand-in for the Android support library's lifecycle component (android.arch.lifecycle).
package android.arch.lifecycle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches each event to the generated adapter of every observer. An observer added late is
 * first brought up to the current state (created, started, resumed).
 */
public class LifecycleRegistry extends Lifecycle {
  private static final Event[] UP = {Event.ON_CREATE, Event.ON_START, Event.ON_RESUME};

  private final LifecycleOwner owner;
  private final List<GeneratedAdapter> adapters = new ArrayList<>();
  /** How many of UP are in force: 0 before ON_CREATE and after ON_DESTROY, 3 when resumed. */
  private int level = 0;

  public LifecycleRegistry(LifecycleOwner owner) {
    this.owner = owner;
  }

  @Override
  public void addObserver(LifecycleObserver observer) {
    GeneratedAdapter adapter = adapterFor(observer);
    adapters.add(adapter);
    for (int i = 0; i < level; i++) {
      dispatch(adapter, UP[i]);
    }
  }

  public void handleLifecycleEvent(Event event) {
    int ordinal = event.ordinal();
    level = ordinal < UP.length ? ordinal + 1 : Event.ON_DESTROY.ordinal() - ordinal;
    for (GeneratedAdapter adapter : new ArrayList<>(adapters)) {
      dispatch(adapter, event);
    }
  }

  private void dispatch(GeneratedAdapter adapter, Event event) {
    MethodCallsLogger logger = new MethodCallsLogger();
    adapter.callMethods(owner, event, false, logger);
    adapter.callMethods(owner, event, true, logger);
  }

  private static GeneratedAdapter adapterFor(LifecycleObserver observer) {
    Class<?> type = observer.getClass();
    try {
      Constructor<?> constructor = Class.forName(type.getName() + "_LifecycleAdapter", true, type.getClassLoader())
          .getDeclaredConstructor(type);
      constructor.setAccessible(true);
      return (GeneratedAdapter) constructor.newInstance(observer);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No lifecycle adapter for " + type.getName(), e);
    }
  }
}
