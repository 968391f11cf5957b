// Stand-in for the host platform (not the real API): nesting transactions over the in-memory store.
// Writes are not undone on rollback; a rollback only drops the work queued for after the commit.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = STACK.get().peek();
        return push(current != null && current.tx != null ? new TXHandle(current.tx, false) : new TXHandle(new TXHandle.Tx(), true));
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(new TXHandle.Tx(), true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, false));
    }

    /** Non-null once the current transaction has written. */
    public static String getWrittenRouteKey() {
        TXHandle current = STACK.get().peek();
        return current != null && current.tx != null && current.tx.written ? "scm" : null;
    }

    /** Called by the store on every write. */
    public static void markWritten() {
        TXHandle current = STACK.get().peek();
        if (current != null && current.tx != null) {
            current.tx.written = true;
        }
    }

    /** Runs the work when the current transaction commits, or now when there is none. */
    public static void afterCommit(Runnable work) {
        TXHandle current = STACK.get().peek();
        if (current != null && current.tx != null) {
            current.tx.afterCommit.add(work);
        } else {
            work.run();
        }
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
