/*
 * A shared scheduled pool runs ThumbnailTask objects after their delay. Tasks with a serial are
 * chained: execute links a new task behind the last unfinished task of its serial. finished runs
 * after each task, even when it throws, schedules the linked task and drops the serial once its
 * chain is empty. The map and the done and next fields are only touched under the map's lock.
 */
package app.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The one background executor of the media code: trims, frame extraction and trimmed-file saves
 * run here, off the main thread. A task waits its delay first. Tasks that share a non-empty serial
 * run one after another in the order they were given; the others run side by side.
 */
public class Loader {

    /**
     * Twice the processor count of threads, for example 8 on a 4-core device, fixed for the life
     * of the process.
     */
    private static final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());

    /** Per serial, the last task queued; a new task with that serial runs after it. */
    private static final Map<String, ThumbnailTask> lastBySerial = new HashMap<>();

    public static void execute(final ThumbnailTask task) {
        if (task.serial == null || task.serial.isEmpty()) {
            schedule(task);
            return;
        }
        synchronized (lastBySerial) {
            ThumbnailTask previous = lastBySerial.get(task.serial);
            lastBySerial.put(task.serial, task);
            // A previous task that is already done will never hand over, so the new one is
            // scheduled right away instead of being linked.
            if (previous != null && !previous.done) {
                previous.next = task;
                return;
            }
        }
        schedule(task);
    }

    private static void schedule(final ThumbnailTask task) {
        // A negative delay is treated as 0 by the Math.max below.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } finally {
                    // Called in finally so that a throwing task still passes its serial on;
                    // otherwise later tasks of that serial would wait forever.
                    finished(task);
                }
            }
        }, Math.max(0L, task.delay), TimeUnit.MILLISECONDS);
    }

    private static void finished(ThumbnailTask task) {
        ThumbnailTask next;
        synchronized (lastBySerial) {
            task.done = true;
            next = task.next;
            // The entry is removed only if no later task has replaced it, so a newer task that is
            // still pending stays registered.
            if (next == null && task.serial != null && lastBySerial.get(task.serial) == task) {
                lastBySerial.remove(task.serial);
            }
        }
        if (next != null) {
            // Scheduled outside the lock. The linked task still waits its own delay, counted from
            // the end of this one.
            schedule(next);
        }
    }

    /**
     * A unit of background work. id names the task, delay is in milliseconds, and serial groups
     * tasks that must not overlap ("" for none).
     */
    public abstract static class ThumbnailTask {
        public final String id;
        public final long delay;
        public final String serial;
        private boolean done;
        private ThumbnailTask next;

        public ThumbnailTask(String id, long delay, String serial) {
            this.id = id;
            this.delay = delay;
            this.serial = serial;
        }

        public abstract void execute();
    }
}
