/*
 * Schedules work on the main thread's looper after a delay and lets callers cancel it by the
 * original Runnable. Each scheduled task is wrapped so it marks the global idling counter busy
 * while it runs and forgets its own wrapper afterwards. Wrappers are tracked per original
 * Runnable, so one cancel removes every pending copy.
 */
package com.wellavan.services;

import android.os.Handler;
import android.os.Looper;

import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.utils.GlobalIdlingCounter;

public class AndroidRunLoopScheduler implements RunLoopScheduler {

    private final static String IDLING_IDENTIFIER = "ANDROID_RUN_LOOP_SCHEDULER";

    private static String createIdentifier(final Runnable runnable) {
        // The same Runnable instance always gives the same identifier, so increment and decrement
        // pair up.
        return IDLING_IDENTIFIER + runnable.hashCode();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each caller's Runnable to the wrappers currently posted for it; a Runnable scheduled
     * twice has two wrappers.
     */
    private final MapOfSets<Runnable, Runnable> runnables = new MapOfSets<>();

    @Inject
    public AndroidRunLoopScheduler() {
    }

    @Override
    public void scheduleDeferred(long delayMillis, final Runnable runnable) {
        final Runnable deferred = new Runnable() {
            @Override
            public void run() {
                Container.obtain(GlobalIdlingCounter.class).increment(createIdentifier(runnable));
                try {
                    runnable.run();
                } finally {
                    // Runs in finally so a throwing task still drops its wrapper and releases the
                    // idling count.
                    runnables.remove(runnable, this);
                    Container.obtain(GlobalIdlingCounter.class).decrement(createIdentifier(runnable));
                }
            }
        };

        // Recorded before posting so a cancel issued right after scheduling finds the wrapper.
        runnables.add(runnable, deferred);

        handler.postDelayed(deferred, delayMillis);
    }

    @Override
    public synchronized void cancelDeferred(final Runnable runnable) {
        // Tasks already running are not stopped; only wrappers still queued in the handler are
        // removed.
        for (final Runnable deferred : runnables.removeValues(runnable)) {
            handler.removeCallbacks(deferred);
        }
    }

}
