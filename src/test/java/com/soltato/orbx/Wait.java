package com.soltato.orbx;

import static org.junit.Assert.assertTrue;

import com.soltato.plugins.common.OMPPluginBase;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits up to ten seconds for work that runs on other threads. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier done) {
        // The deadline is 10000 ms, polled every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The condition is tested before the clock, so a condition that holds at the deadline
            // still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Polls getFrame as the engine does, running the main looper between polls, until it answers other than 0. */
    public static int firstFrame(OMPPluginBase plugin) {
        int[] frame = {0};
        until("the first frame", () -> {
            ShadowLooper.idleMainLooper();
            frame[0] = plugin.getFrame();
            // Any answer other than 0 ends the wait, including the negative error answers.
            return frame[0] != 0;
        });
        return frame[0];
    }
}
