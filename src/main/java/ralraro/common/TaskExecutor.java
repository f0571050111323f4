/*
 * Process-wide executor for blocking background tasks: getInstance hands out the one instance
 * built at class load, and execute passes each task to a cached pool that starts a new thread
 * whenever none is idle.
 */
package ralraro.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool for background work that may block (uploads, config updates). Idle threads end
 * after a minute.
 */
public class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor;

    private TaskExecutor() {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 in creation order, and are daemon threads so a
                // running task never holds the JVM open at exit.
                Thread t = new Thread(r, "TaskExecutor-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
