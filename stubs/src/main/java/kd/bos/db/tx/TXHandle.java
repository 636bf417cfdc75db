// Stand-in for the platform's TXHandle: one (possibly nested) transaction on the host's database; the outermost
// handle commits on close, or rolls back when any handle was marked.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.stub.Host;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;

    TXHandle() {
        try {
            if (depth++ == 0) {
                rollback = false;
                Host.connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        try {
            if (rollback) {
                Host.connection().rollback();
            } else {
                Host.connection().commit();
            }
            Host.connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
