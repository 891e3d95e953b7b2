/*
 * Queues work on one shared static thread, so a task that blocks holds up every later request.
 */
package cube.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread: tasks run one at a time, in the order they were requested.
 */
public class ThreadUtil {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void request(Runnable runnable) {
        executor.execute(runnable);
    }
}
