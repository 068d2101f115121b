package com.mt.app.spaces;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Runs a task on a worker thread (the app's blocking calls), or the main looper (Robolectric's PAUSED mode) until a condition holds, for work that ends on other threads. */
public final class Looping {
    public static <T> T offMain(Callable<T> task) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(task).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
