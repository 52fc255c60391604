/*
 * Routes lifecycle events to the matching OmpActivity method: ON_CREATE to create, ON_DESTROY to
 * destroy, ON_PAUSE to Pause and ON_RESUME to Resume. Other events do nothing.
 */
package com.soltato.orbx;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class OmpActivity_LifecycleAdapter implements GeneratedAdapter {
    final OmpActivity mReceiver;
    OmpActivity_LifecycleAdapter(OmpActivity _object) {
        mReceiver = _object;
    }
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        // With no logger every matching method runs; with one, a method runs only when approveCall
        // accepts its name, which keeps it from being called twice for one event.
        boolean hasLogger = logger != null;
        // onAny calls are meant for ON_ANY handlers, and OmpActivity declares none.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("create", 1)) {
                mReceiver.create();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("destroy", 1)) {
                mReceiver.destroy();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("Pause", 1)) {
                mReceiver.Pause();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("Resume", 1)) {
                mReceiver.Resume();
            }
            return;
        }
    }
}
