/*
 * Process-wide singleton that holds the Context and a shared thread pool used by NetworkTask. init
 * must run before getInstance, which otherwise throws, and a second init call is ignored.
 */
package app.net;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskContext {

    private static TaskContext instance;
    public Context context;
    public ExecutorService executor;

    private TaskContext(Context context) {
        this.context = context;
    }

    public static TaskContext getInstance() {
        if (instance == null)
            throw new RuntimeException("taskcontext hasn't init.");
        return instance;
    }

    public synchronized static void init(Context context) {
        if (instance == null)
            instance = new TaskContext(context);
    }

    public Future<?> submitRunnable(Runnable r) {
        return getExecutor().submit(r);
    }

    public <T> Future<T> submitCallable(Callable<T> tCallable) {
        return getExecutor().submit(tCallable);
    }

    public ExecutorService getExecutor() {
        // Creates a cached pool on first use and again after a shutdown, so work submitted after a
        // shutdown goes to a fresh pool.
        if (executor == null || executor.isShutdown())
            executor = Executors.newCachedThreadPool();
        return executor;
    }

    public boolean isNetworkAvailable() {
        // Delegates to NetworkChecker using the context stored at init.
        return NetworkChecker.getInstance(context).isConnected();
    }


}
