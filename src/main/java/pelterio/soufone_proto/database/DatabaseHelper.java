/*
 * Opens one shared SQLite connection, creates the schema when it is missing, and wraps the
 * connection in a DatabaseManager that holds the DAOs. Callers usually go through the lazily built
 * singleton from getInstance(). getConnection() reopens the connection and rebuilds the manager
 * whenever the field is null or closed. The DAO getters, transaction calls and counts all forward
 * to that manager, so they share one connection and one auto-commit state. clearAllData() works on
 * the connection directly and reseeds default rows, while clearDatabase() delegates to the
 * manager's full wipe.
 */
package pelterio.soufone_proto.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import pelterio.soufone_proto.config.DatabaseConfig;
import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.AlbumDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.CoverImageDAO;
import pelterio.soufone_proto.database.dao.PlayHistoryDAO;
import pelterio.soufone_proto.database.dao.PlayerStateDAO;
import pelterio.soufone_proto.database.dao.PlaylistAudioDAO;
import pelterio.soufone_proto.database.dao.PlaylistDAO;
import pelterio.soufone_proto.database.dao.QueueItemDAO;
import pelterio.soufone_proto.services.AudioLoaderService;

public class DatabaseHelper {
    /**
     * Volatile so the unsynchronized first null check in getInstance() sees a fully constructed
     * helper published by another thread.
     */
    private static volatile DatabaseHelper instance;
    private Connection connection;
    private DatabaseManager dbManager;
    private static final Logger LOGGER = Logger.getLogger(DatabaseHelper.class.getName());
    /**
     * Guard for initializeDatabase(): while it is true, a second call returns at once without
     * waiting and without touching the connection.
     */
    private final AtomicBoolean isInitializing = new AtomicBoolean(false);

    public DatabaseHelper() {
        this(false);
    }

    /**
     * Passing true builds a helper with no connection; the first getConnection() then finds the
     * field null and initializes.
     */
    protected DatabaseHelper(boolean skipInitialization) {
        if (!skipInitialization) {
            initializeDatabase();
        }
    }

    /**
     * Double-checked locking: only the first caller takes the class lock and constructs, so the
     * connection and schema setup run at most once per successful construction.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper();
                }
            }
        }
        return instance;
    }

    private void initializeDatabase() {
        // compareAndSet lets exactly one caller through; the finally block resets the flag, so a
        // later call can retry after a failure.
        if (!isInitializing.compareAndSet(false, true)) {
            return;
        }
        
        try {
            // Loads the SQLite driver class so DriverManager can resolve the connection string; a
            // missing driver becomes a RuntimeException below.
            Class.forName("org.sqlite.JDBC");
            
            connection = DriverManager.getConnection(DatabaseConfig.getConnectionString());
            // Auto-commit is the default state; beginTransaction(), clearAllData() and the
            // manager's clear switch it off only for their own span.
            connection.setAutoCommit(true);
            
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA timezone = 'localtime'");
            }
            
            DatabaseSchema schema = new DatabaseSchema(connection);
            // The schema is built only when absent, so existing data survives restarts.
            if (!DatabaseSchema.schemaExists(connection)) {
                schema.createSchema();
                LOGGER.info("Database schema created");
            } else {
                LOGGER.config("Database schema already exists");
            }
            
            dbManager = new DatabaseManager(connection);
                         
            LOGGER.info("Database initialized successfully");
            
        } catch (ClassNotFoundException e) {
            LOGGER.severe("SQLite JDBC driver not found: " + e.getMessage());
            throw new RuntimeException("SQLite JDBC driver not found", e);
        } catch (SQLException e) {
            LOGGER.severe("Failed to initialize database: " + e.getMessage());
            // A connection left open here would keep getConnection() from trying again.
            try { if (connection != null) connection.close(); } catch (SQLException ignored) {}
            connection = null;
            throw new RuntimeException("Failed to initialize database", e);
        } finally {
            isInitializing.set(false);
        }
    }

    /**
     * Synchronized with close() and the DAO getters, so a reconnect cannot interleave with a
     * close. It is the only entry point that reopens: isDatabaseAvailable() just reports.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            LOGGER.warning("Connection is closed or null, reinitializing...");
            initializeDatabase();
        }
        return connection;
    }

    public boolean isDatabaseAvailable() {
        try {
            // Reads the field without reconnecting; an error while checking counts as unavailable.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void verifyDatabaseConnection() throws SQLException {
        // The shared connection stays open; only the statement is closed
        Connection conn = getConnection();
        // Any failure of the trivial query surfaces as SQLException to the caller; closing the
        // statement also closes its result set.
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery("SELECT 1");
            LOGGER.config("Database connection verified successfully");
        }
    }

    // Delegation methods
    public synchronized AudioDAO getAudioDAO() throws SQLException {
        // These getters read dbManager directly and do not reopen the connection the way
        // getConnection() does.
        return dbManager.getAudioDAO();
    }

    public synchronized CoverImageDAO getCoverImageDAO() {
        return dbManager.getCoverImageDAO();
    }

    public synchronized AlbumDAO getAlbumDAO() throws SQLException {
        return dbManager.getAlbumDAO();
    }

    public synchronized ArtistDAO getArtistDAO() throws SQLException {
        return dbManager.getArtistDAO();
    }

    public synchronized PlaylistDAO getPlaylistDAO() {
        return dbManager.getPlaylistDAO();
    }

    public synchronized PlaylistAudioDAO getPlaylistAudioDAO() {
        return dbManager.getPlaylistAudioDAO();
    }

    public synchronized PlayHistoryDAO getPlayHistoryDAO() {
        return dbManager.getPlayHistoryDAO();
    }

    public synchronized PlayerStateDAO getPlayerStateDAO() {
        return dbManager.getPlayerStateDAO();
    }

    public synchronized AlbumAudioDAO getAlbumAudioDAO() throws SQLException {
        return dbManager.getAlbumAudioDAO();
    }

    public synchronized ArtistAudioDAO getArtistAudioDAO() throws SQLException {
        return dbManager.getArtistAudioDAO();
    }

    public synchronized QueueItemDAO getQueueItemDAO() throws SQLException {
        return dbManager.getQueueItemDAO();
    }

    // Transaction management
    public void beginTransaction() throws SQLException {
        // Switches the shared connection out of auto-commit, so work done through every DAO built
        // on that connection joins the transaction until commitTransaction() or
        // rollbackTransaction().
        dbManager.beginTransaction();
    }

    public void commitTransaction() throws SQLException {
        dbManager.commitTransaction();
    }

    public void rollbackTransaction() throws SQLException {
        dbManager.rollbackTransaction();
    }

    // Counting methods
    public int getAudioCount() throws SQLException {
        return dbManager.getAudioCount();
    }

    public int getPlaylistCount() throws SQLException {
        return dbManager.getPlaylistCount();
    }

    public int getArtistCount() throws SQLException {
        return dbManager.getArtistCount();
    }

    public int getAlbumCount() throws SQLException {
        return dbManager.getAlbumCount();
    }

    // Service creation methods
    public AudioLoaderService getAudioLoaderService() throws SQLException {
        // Builds a new service on each call, handing it this helper for its database access.
        return new AudioLoaderService(this);
    }

    // Database management
    public synchronized void clearDatabase() throws SQLException {
        try {
            // Ensure connection is valid before clearing
            getConnection();
            dbManager.clearDatabase();
        } catch (SQLException e) {
            LOGGER.severe("Failed to clear database: " + e.getMessage());
            // Logged and rethrown unchanged, so callers still see the original SQLException.
            throw e;
        }
    }

    public synchronized void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                LOGGER.info("Database connection closed");
                // Both fields are cleared together; the next getConnection() sees null and
                // rebuilds the connection and the manager.
                connection = null;
                dbManager = null;
            }
        } catch (SQLException e) {
            LOGGER.warning("Error closing database connection: " + e.getMessage());
        }
    }

    public static void registerShutdownHook() {
        // Each call adds another hook. A repeated close() is harmless because the second one finds
        // the connection null and does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (instance != null) {
                instance.close();
            }
        }));
    }

    /**
     * Unlike DatabaseManager.clearDatabase(), this resets only the listed counters and reseeds the
     * default artist, album and player state. If a transaction from beginTransaction() is open,
     * the commit here also commits that earlier work.
     */
    public void clearAllData() throws SQLException {
        Connection conn = getConnection();
        // Restored in finally. If auto-commit was true it ends true; if a caller's
        // beginTransaction() had set it false it stays false.
        boolean previousAutoCommit = conn.getAutoCommit();
        try {
            // Use a single transaction for the entire clear operation
            conn.setAutoCommit(false);

            try (Statement stmt = conn.createStatement()) {
                // Disable foreign key constraints temporarily
                stmt.execute("PRAGMA foreign_keys = OFF");

                // Delete child rows first
                stmt.execute("DELETE FROM play_history");
                stmt.execute("DELETE FROM player_state");
                stmt.execute("DELETE FROM playlist_audio");
                stmt.execute("DELETE FROM artist_audio");
                stmt.execute("DELETE FROM album_audio");
                stmt.execute("DELETE FROM audio");

                stmt.execute("DELETE FROM playlist");

                stmt.execute("DELETE FROM cover_image");

                // Delete artists and albums (including defaults) so we can start from a clean state
                stmt.execute("DELETE FROM artist");
                stmt.execute("DELETE FROM album");

                // Reset AUTOINCREMENT counters
                stmt.execute("DELETE FROM sqlite_sequence WHERE name IN ('audio','artist','album','playlist','cover_image','play_history')");

                // Re-enable foreign key constraints
                stmt.execute("PRAGMA foreign_keys = ON");

                // Recreate 'unknown' artist and album entries with id 1
                stmt.execute("INSERT INTO artist (id, name, description) VALUES (1, 'unknown', 'Default artist')");
                stmt.execute("INSERT INTO album  (id, name, description) VALUES (1, 'unknown', 'Default album')");
                // Recreate the single player_state row, which the player's saves update in place
                stmt.execute("INSERT INTO player_state (id) VALUES (1)");
            }

            // Commit the transaction
            conn.commit();
        } catch (SQLException e) {
            // Rollback on error
            conn.rollback();
            throw e;
        } finally {
            // Restore previous auto-commit state
            conn.setAutoCommit(previousAutoCommit);
        }
    }
}
