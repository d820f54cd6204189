package at.ralrimex.core.repo;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens connections to the local SQLite file.
 *
 * <ul>
 *   <li>{@link #getConnection()} returns the connection bound to the current thread by {@code SQLiteTxManager}
 *       (the repositories do not close it), otherwise a new connection that the caller closes.</li>
 *   <li>The sync thread and the FX thread write at the same time: every connection waits up to
 *       {@link #BUSY_TIMEOUT_MS} for a lock, and transactions start with {@code BEGIN IMMEDIATE}, so a transaction
 *       that first reads and then writes cannot fail with SQLITE_BUSY when another connection wrote meanwhile.</li>
 *   <li>The parent folder of the file is created, and {@code /db/schema.sql} (idempotent) is run on construction.</li>
 *   <li>Foreign keys stay off: the schema declares none, and the code deletes parents without their children.</li>
 * </ul>
 */
public class SQLiteDataSourceProvider {

    public static final int BUSY_TIMEOUT_MS = 10_000;
    private static final String SCHEMA_RESOURCE = "/db/schema.sql";

    private final Path dbFile;
    private final SQLiteDataSource dataSource;
    private final ThreadLocal<Connection> txConnection = new ThreadLocal<>();

    public SQLiteDataSourceProvider(String dbFilePath) {
        if (dbFilePath == null || dbFilePath.isBlank()) {
            throw new IllegalArgumentException("dbFilePath must not be blank");
        }
        this.dbFile = Path.of(dbFilePath.trim()).toAbsolutePath().normalize();

        try {
            Path parent = dbFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create folder for local database " + dbFile, e);
        }

        SQLiteConfig config = new SQLiteConfig();
        config.setBusyTimeout(BUSY_TIMEOUT_MS);
        config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);

        this.dataSource = new SQLiteDataSource(config);
        this.dataSource.setUrl("jdbc:sqlite:" + dbFile);

        initSchema();
    }

    /** The thread's transaction connection if one is bound, else a new connection (autocommit) the caller closes. */
    public Connection getConnection() {
        Connection bound = txConnection.get();
        if (bound != null) {
            return bound;
        }
        try {
            return openNewConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open local database " + dbFile, e);
        }
    }

    /** A fresh connection that is not bound to any thread (used by {@code SQLiteTxManager}). */
    public Connection openNewConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public boolean hasTxConnection() {
        return txConnection.get() != null;
    }

    public void bindTxConnection(Connection connection) {
        txConnection.set(connection);
    }

    public void clearTxConnection() {
        txConnection.remove();
    }

    // ------------------------------------------------------------------

    private void initSchema() {
        List<String> statements = loadSchemaStatements();
        try (Connection conn = openNewConnection();
             Statement st = conn.createStatement()) {

            // WAL is persistent in the file: readers (FX thread) no longer wait for the writer (sync thread).
            st.execute("PRAGMA journal_mode=WAL");

            conn.setAutoCommit(false);
            try {
                for (String sql : statements) {
                    st.executeUpdate(sql);
                }
                conn.commit();
            } catch (SQLException e) {
                try { conn.rollback(); } catch (SQLException r) { e.addSuppressed(r); }
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the schema of local database " + dbFile, e);
        }
    }

    /** Statements of schema.sql: "--" comments removed, split at ";" (the schema has no string containing either). */
    private static List<String> loadSchemaStatements() {
        String script;
        try (InputStream in = SQLiteDataSourceProvider.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + SCHEMA_RESOURCE);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + SCHEMA_RESOURCE, e);
        }

        StringBuilder withoutComments = new StringBuilder();
        for (String line : script.split("\\R")) {
            int comment = line.indexOf("--");
            withoutComments.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
        }

        List<String> statements = new ArrayList<>();
        for (String part : withoutComments.toString().split(";")) {
            if (!part.isBlank()) {
                statements.add(part.trim());
            }
        }
        return statements;
    }
}
