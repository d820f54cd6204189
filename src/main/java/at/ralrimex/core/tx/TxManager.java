/*
 * Runs callbacks in a transaction; the callbacks may throw checked exceptions.
 */
package at.ralrimex.core.tx;

public interface TxManager {

    @FunctionalInterface
    interface TxWork<T> {
        T run() throws Exception;
    }

    @FunctionalInterface
    interface TxWorkVoid {
        void run() throws Exception;
    }

    <T> T inTx(TxWork<T> work);

    void inTxVoid(TxWorkVoid work);
}
