package com.soltato.orbx;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits up to ten seconds for work that runs on other threads. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
