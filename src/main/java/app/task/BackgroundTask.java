/*
 * Lets a subclass run doInBackground on a pool thread while its callbacks run on the main thread.
 * executeOnExecutor moves status from PENDING to RUNNING, calls setUpUI, and queues a runnable
 * that records the worker thread, runs the work unless the task is already cancelled, and always
 * posts the outcome to the shared handler. The handler calls finish, which picks onCancelled or
 * onPostExecute from the cancelled flag and then sets FINISHED. cancel and the runnable share the
 * worker field under the task's lock, so an interrupt reaches the thread only while it is running
 * this task.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on an executor thread and hands its result to onPostExecute on the main
 * thread, or calls onCancelled instead when the task was cancelled. setUpUI runs on the calling
 * thread before the work starts. Progress reaches onProgressUpdate on the main thread through
 * handler, as a message with what 2 and a TaskResult.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;

    /**
     * Keeps 2 threads and queues up to 128 tasks. Extra threads, up to 16, start only once the
     * queue is full, and idle extra threads end after 30 seconds. With 16 threads busy and 128
     * tasks waiting, execute throws RejectedExecutionException.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 16, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128), new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "BackgroundTask #" + count.getAndIncrement());
                    // Daemon, so a pool thread never keeps the JVM alive at exit.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Main-thread handler. what 1 carries the result, what 2 progress values, each as a
     * TaskResult.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            if (msg.what == MESSAGE_POST_RESULT) {
                // Result messages carry a one-element data array holding the result, which may be
                // null.
                result.task.finish(result.data[0]);
            } else if (msg.what == MESSAGE_POST_PROGRESS) {
                result.task.onProgressUpdate(result.data);
            }
        }
    };

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * A task and the values it sends to the main thread.
     */
    public static class TaskResult {
        public final BackgroundTask task;
        public final Object[] data;

        public TaskResult(BackgroundTask task, Object... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Volatile because executeOnExecutor writes it on the calling thread and finish writes it on
     * the main thread.
     */
    public volatile TaskStatus status = TaskStatus.PENDING;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    /** The thread running doInBackground, while it runs. Guarded by this. */
    private Thread worker;

    protected abstract Result doInBackground(Params... params);

    /** Runs on the thread that calls executeOnExecutor, before doInBackground. */
    protected void setUpUI() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Marks the task cancelled, so onCancelled runs in place of onPostExecute and a task not yet
     * started skips doInBackground. A running doInBackground is interrupted when
     * mayInterruptIfRunning.
     */
    public final void cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        if (mayInterruptIfRunning) {
            synchronized (this) {
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
    }

    /**
     * @throws IllegalStateException when the task was already executed
     */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor,
            final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("The task has already been executed");
        }
        // Set before setUpUI, so a second executeOnExecutor throws, even one made from setUpUI.
        status = TaskStatus.RUNNING;
        setUpUI();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BackgroundTask.this) {
                    worker = Thread.currentThread();
                }
                // Stays null when the task was cancelled before the pool thread reached it.
                Result result = null;
                try {
                    if (!isCancelled()) {
                        result = doInBackground(params);
                    }
                } finally {
                    synchronized (BackgroundTask.this) {
                        worker = null;
                        // An interrupt from cancel must not reach the pool's next task.
                        Thread.interrupted();
                    }
                    // Posted from finally, so when doInBackground throws, a result message with
                    // null is still posted and the exception then propagates to the pool thread.
                    handler.obtainMessage(MESSAGE_POST_RESULT,
                            new TaskResult(BackgroundTask.this, result)).sendToTarget();
                }
            }
        });
        return this;
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
        // Set after the callback, so status still reads RUNNING while onPostExecute or onCancelled
        // runs.
        status = TaskStatus.FINISHED;
    }
}
