/*
 * Feeds ranging results and upload requests to a StatusKitManager off the caller's thread. Both
 * public methods wrap their work in a Runnable on one static single-thread executor shared by
 * every instance, so all tasks run one at a time in submission order. sCount grows at each
 * submission and sCompleted at each finish, so their difference is the number of tasks queued or
 * running.
 */
package com.radiusnetworks.proximity.statuskit;

import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.StatusKitManager;

import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class StatusKitAdapter {
    /**
     * Its new value also serves as each task's id, shown in the log line when a task is dropped.
     */
    public static final AtomicInteger sCount = new AtomicInteger(0);
    public static final AtomicInteger sCompleted = new AtomicInteger(0);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Executor threads get numbered names starting at 1.
            return new Thread(r, "StatusKitTask Thread #" + threadNumber.getAndIncrement());
        }
    };

    private static final Executor executor =
            Executors.newSingleThreadExecutor(threadFactory);

    private final StatusKitManager statusKitManager;

    public StatusKitAdapter(StatusKitManager statusKitManager) {
        this.statusKitManager = statusKitManager;
    }

    public void rangeAll(final Collection<ProximityKitBeacon> rangedBeacons) {
        final int taskId = sCount.incrementAndGet();
        // Taken when the task is queued, not when it runs, so every beacon in the batch keeps its
        // ranging time even if the queue is backed up.
        final Calendar now = Calendar.getInstance();
        // The collection is read later on the executor thread, so the caller must not change it
        // after this call.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(statusKitManager == null) {
                    Log.w("StatusKitAdapter", "Status Kit Manager is null: dropping rangedAll task " + taskId);
                    // Dropped tasks still count as completed so the two counters stay balanced.
                    sCompleted.incrementAndGet();
                    return;
                }

                // Holding the manager's lock for the whole batch keeps other code that
                // synchronizes on it from interleaving with the batch.
                synchronized (statusKitManager) {
                    for (final ProximityKitBeacon rangedBeacon : rangedBeacons) {
                        statusKitManager.rangedBeacon(KitTrackableBeacon.fromBeacon(rangedBeacon), now);
                    }
                }
                sCompleted.incrementAndGet();
            }
        });
    }

    public void uploadEvents() {
        final int taskId = sCount.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (statusKitManager == null) {
                    Log.w("StatusKitAdapter", "Status Kit Manager is null: dropping uploadEvents task " + taskId);
                    sCompleted.incrementAndGet();
                    return;
                }

                statusKitManager.uploadEvents();
                sCompleted.incrementAndGet();
            }
        });
    }
}
