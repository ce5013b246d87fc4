// Stand-in for the platform: an executor whose tasks run under a request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    /** Runs the task on a worker thread with a copy of ctx as its request context. */
    void execute(Runnable task, RequestContext ctx);

    /** Runs the task with a copy of the submitting thread's request context. */
    void execute(Runnable task);
}
