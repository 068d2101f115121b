package com.mt.app.spaces.classes;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared background executor for short tasks posted from the main thread.
 */
public final class ThreadPool {
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private int mCount = 0;

        @Override
        public synchronized Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "ThreadPool-" + (++mCount));
            // The pool must not keep the process alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPool() {
    }

    /**
     * Runs the task on the pool and returns at once.
     */
    public static void post(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
