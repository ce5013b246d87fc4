// Stand-in for the platform: a handle on a transaction scope (see TX). close() ends the scope when its last
// handle is closed, undoing the scope's writes if markRollback() was called on any of its handles.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class TXHandle implements AutoCloseable {
    static final class Scope {
        final Deque<Runnable> undo = new ArrayDeque<>();
        final Set<String> keys = new HashSet<>();
        int handles = 1;
        boolean rollback;
    }

    private final Scope scope;

    TXHandle(Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (--scope.handles == 0) {
            TX.end(scope);
        }
    }
}
