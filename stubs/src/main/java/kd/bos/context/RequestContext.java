// Stand-in for the platform: the per-thread request context (current user, organization, trace id).
// The host sets the user and organization on the current thread's context with the setters;
// worker threads get a copy through copyAndSet. A thread without one gets a fresh context
// (user 0, org 0, new trace id).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Installs a copy of ctx on the current thread; null removes the thread's context. */
    public static void copyAndSet(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
            return;
        }
        RequestContext copy = new RequestContext();
        copy.currUserId = ctx.currUserId;
        copy.orgId = ctx.orgId;
        copy.traceId = ctx.traceId;
        CURRENT.set(copy);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
