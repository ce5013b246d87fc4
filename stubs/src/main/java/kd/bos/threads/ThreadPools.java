// Stand-in for the platform: thread pools backed by real executors with daemon threads. Tasks wait
// in an unbounded queue when all threads are busy; each task runs with a copy of a request context.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new Pool(name, maxSize);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new Pool(name, size);
    }

    private static class Pool implements ThreadPool {
        private final ThreadPoolExecutor executor;

        Pool(String name, int size) {
            AtomicInteger count = new AtomicInteger();
            executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            executor.allowCoreThreadTimeOut(true);
        }

        public void execute(Runnable task, RequestContext ctx) {
            executor.execute(() -> {
                RequestContext.copyAndSet(ctx);
                try {
                    task.run();
                } finally {
                    RequestContext.copyAndSet(null);
                }
            });
        }

        public void execute(Runnable task) {
            execute(task, RequestContext.get());
        }
    }
}
