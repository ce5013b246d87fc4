// Stand-in for the platform: transaction scopes of the current thread over the in-memory store. required() joins
// the thread's open scope (or opens one). Before its first write to a row inside a scope, the store hands the
// scope an undo action; the scope runs them (newest first) when it is closed after markRollback(). Writes are
// visible at once (no isolation between threads).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public class TX {
    private static final ThreadLocal<Deque<TXHandle.Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle.Scope> scopes = SCOPES.get();
        if (scopes.isEmpty()) {
            scopes.push(new TXHandle.Scope());
        } else {
            scopes.peek().handles++;
        }
        return new TXHandle(scopes.peek());
    }

    /** Called by the store before a write of the row with that key; the undo is kept once per scope. */
    public static void recordUndo(String key, Supplier<Runnable> undo) {
        TXHandle.Scope scope = SCOPES.get().peek();
        if (scope != null && scope.keys.add(key)) {
            scope.undo.push(undo.get());
        }
    }

    static void end(TXHandle.Scope scope) {
        SCOPES.get().remove(scope);
        if (scope.rollback) {
            scope.undo.forEach(Runnable::run);
        }
    }
}
