/*
 * Runs work inside one SQLite transaction on a newly opened connection. The connection is bound to
 * the calling thread through the provider while the work runs. The transaction commits when the
 * work returns and rolls back on any exception; either way the binding is cleared, auto-commit is
 * restored and the connection is closed.
 */
package at.ralrimex.core.tx;

import at.ralrimex.core.repo.SQLiteDataSourceProvider;

import java.sql.Connection;

public final class SQLiteTxManager implements TxManager {
    private final SQLiteDataSourceProvider provider;

    public SQLiteTxManager(SQLiteDataSourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public <T> T inTx(TxWork<T> work) {
        if (work == null) throw new IllegalArgumentException("work must not be null");

        // try-with-resources closes the connection after the inner finally has restored
        // auto-commit.
        try (Connection conn = provider.openNewConnection()) {
            boolean prevAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);

            // bind same connection to this thread
            provider.bindTxConnection(conn);

            try {
                T result = work.run();
                conn.commit();
                return result;
            } catch (Exception ex) {
                // A rollback failure is attached to the original exception as suppressed, and the
                // original is wrapped, so even a RuntimeException from work comes out as
                // "Transaction failed".
                try { conn.rollback(); } catch (Exception r) { ex.addSuppressed(r); }
                throw new RuntimeException("Transaction failed: " + ex.getMessage(), ex);
            } finally {
                // The thread binding is cleared before the connection closes, on both commit and
                // rollback paths.
                provider.clearTxConnection();
                try { conn.setAutoCommit(prevAutoCommit); } catch (Exception ignored) {}
            }
        } catch (RuntimeException rex) {
            throw rex;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to start transaction: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void inTxVoid(TxWorkVoid work) {
        if (work == null) throw new IllegalArgumentException("work must not be null");
        // Adapts void work to the generic form by returning null.
        inTx(() -> { work.run(); return null; });
    }
}
