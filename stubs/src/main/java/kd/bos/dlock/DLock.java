// Stand-in for the platform: named locks shared by all threads of the process. Each DLock object
// counts its own holds; unlock releases one, close releases all it still holds.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock(long millis) {
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                holds++;
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public void unlock() {
        if (holds > 0) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0) {
            unlock();
        }
    }
}
