/*
 * Posts Runnables to a Handler bound to the main Looper, so every task runs on the main thread
 * after the given delay. A task posted with a non-empty key uses a shared TaskToken for that key
 * as the message token, so all tasks under the same key share one cancellation handle. Tokens live
 * in the static tokens map, counted per key, and every access in this class is synchronized on
 * that map.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class DelayedTasks
{
    // Created with Looper.getMainLooper(), so posts from any thread are queued to the main thread.
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Runnable callback = msg.getCallback();
            if (callback != null) {
                callback.run();
                //此时任务已经执行完毕，应该释放token
                releaseToken((TaskToken)msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    // Shared by all callers and guarded by synchronizing on the map itself; any other code
    // touching it should lock the same object.
    public static final Map<String, TaskToken> tokens = new HashMap<>();

    // delayMillis is relative to now. The empty string selects the untracked path, and any other
    // key, including null, goes through acquireToken.
    public static void postTask(String token, Runnable task, long delayMillis){
        if ("".equals(token)) {
            //不使用token simple
            handler.postDelayed(task, delayMillis);
        } else {
            //必须加上SystemClock否则不工作！！
            long time = SystemClock.uptimeMillis() + delayMillis;
            // postAtTime measures time on the SystemClock.uptimeMillis base. For example, uptime
            // 5000 plus a delay of 300 schedules the task for 5300. The acquired token is attached
            // as the message token, so removing callbacks by that token cancels every task still
            // pending under the key.
            handler.postAtTime(task, acquireToken(token), time);
        }
    }

    // Returns the single TaskToken kept for the key, creating and storing it on first use, and
    // raises its count by one. Each call should be matched by one releaseToken call.
    public static TaskToken acquireToken(String key) {
        synchronized (tokens) {
            TaskToken token = tokens.get(key);
            if (token == null) {
                //第一次加入token
                token = new TaskToken(key);
                tokens.put(key, token);
            }
            token.refCount++;
            return token;
        }
    }

    public static void releaseToken(TaskToken token) {
        synchronized (tokens) {
            // The entry is dropped only when the count reaches exactly zero. A count still above
            // zero keeps the key mapped.
            if (--token.refCount == 0) {
                String key = token.key;
                // The removed entry is compared with the token being released. If the key now maps
                // to a different TaskToken, that one is put back, so releasing an older token
                // cannot evict a newer one.
                TaskToken t = tokens.remove(key);
                if (t != token) {
                    tokens.put(key, t);
                }
            }
        }
    }

    public static final class TaskToken {
        /**
         * Changed only inside blocks that hold the tokens lock.
         */
        public int refCount = 0;
        public final String key;

        public TaskToken(String key) {
            this.key = key;
        }
    }

}
