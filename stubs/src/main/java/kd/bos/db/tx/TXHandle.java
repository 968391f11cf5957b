// Stand-in for the host platform (not the real API): one use of a transaction; closing the handle
// that began it commits it and runs the work queued for after the commit, unless it was marked for rollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    final Tx tx;
    final boolean owner;

    TXHandle(Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        if (tx != null) {
            tx.rollback = true;
        }
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner && tx != null && !tx.rollback) {
            for (Runnable work : tx.afterCommit) {
                work.run();
            }
        }
    }

    static final class Tx {
        boolean written;
        boolean rollback;
        final List<Runnable> afterCommit = new ArrayList<>();
    }
}
