/*
 * Builds and owns the full set of DAOs on one JDBC connection, wiring up the DAOs that need
 * references to each other. It also provides transaction control that toggles the connection's
 * auto-commit, a full data wipe, and row counts for four tables. DatabaseHelper creates it through
 * the package-private constructor. The separate static instance is set only through initialize()
 * and read through getInstance(). isDatabaseInitialized() probes through DatabaseHelper's
 * singleton rather than through this class's instance.
 */
package pelterio.soufone_proto.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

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

public class DatabaseManager {
    /**
     * Set only by initialize(); DatabaseHelper's constructor path does not assign it.
     */
    private static volatile DatabaseManager instance;
    /**
     * Shared by every DAO below, so auto-commit changes made here affect all of them.
     */
    private final Connection connection;
    private static final Logger LOGGER = Logger.getLogger(DatabaseManager.class.getName());

    // DAOs
    private final CoverImageDAO coverImageDAO;
    private final AlbumDAO albumDAO;
    private final ArtistDAO artistDAO;
    private final AudioDAO audioDAO;
    private final PlaylistDAO playlistDAO;
    private final PlaylistAudioDAO playlistAudioDAO;
    private final PlayHistoryDAO playHistoryDAO;
    private final PlayerStateDAO playerStateDAO;
    private final AlbumAudioDAO albumAudioDAO;
    private final ArtistAudioDAO artistAudioDAO;
    private final QueueItemDAO queueItemDAO;

    /**
     * Package-private constructor
     */
    DatabaseManager(Connection connection) {
        this.connection = connection;
        
        // Enable foreign key constraints
        try (Statement stmt = this.connection.createStatement()) {
            // SQLite enforces foreign keys per connection and leaves them off by default, so this
            // runs once for each new connection. A failure is only logged and construction
            // continues.
            stmt.execute("PRAGMA foreign_keys = ON");
        } catch (SQLException e) {
            LOGGER.warning("Failed to enable foreign keys: " + e.getMessage());
        }

        // Initialize DAOs
        this.coverImageDAO = new CoverImageDAO(connection);
        this.albumDAO = new AlbumDAO(connection);
        this.artistDAO = new ArtistDAO(connection);
        // Created before the DAOs that take it as a constructor argument (playlist, album and
        // artist link DAOs).
        this.audioDAO = new AudioDAO(connection);
        this.playlistDAO = new PlaylistDAO(connection, coverImageDAO);
        this.playlistAudioDAO = new PlaylistAudioDAO(connection, audioDAO);

        // Initialize DAOs that require References to other DAOs
        this.playlistDAO.setPlaylistAudioDAO(this.playlistAudioDAO);
        this.playlistAudioDAO.setPlaylistDAO(this.playlistDAO);

        this.playHistoryDAO = new PlayHistoryDAO(connection);
        this.playerStateDAO = new PlayerStateDAO(connection);
        this.albumAudioDAO = new AlbumAudioDAO(connection, audioDAO);

        // Initialize AlbumAudioDAO with AlbumDAO reference
        this.albumAudioDAO.setAlbumDAO(this.albumDAO);
        this.artistAudioDAO = new ArtistAudioDAO(connection, audioDAO);

        this.artistAudioDAO.setArtistDAO(this.artistDAO);
        this.queueItemDAO = new QueueItemDAO(connection);

        LOGGER.config("DatabaseManager initialized with connection");
    }

    /**
     * Gets the singleton instance of DatabaseManager
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            // Thrown whenever initialize() has not run, even if DatabaseHelper has already built
            // its own manager.
            throw new IllegalStateException(
                "DatabaseManager not initialized. Call initialize(Connection) first.");
        }
        return instance;
    }

    /**
     * Initializes the DatabaseManager with a connection
     */
    public static synchronized DatabaseManager initialize(Connection connection) {
        // A second call replaces the instance; the earlier manager and its connection are left as
        // they were.
        instance = new DatabaseManager(connection);
        return instance;
    }

    public CoverImageDAO getCoverImageDAO() {
        return coverImageDAO;
    }

    public AlbumDAO getAlbumDAO() {
        return albumDAO;
    }

    public ArtistDAO getArtistDAO() {
        return artistDAO;
    }

    public AudioDAO getAudioDAO() {
        return audioDAO;
    }

    public PlaylistDAO getPlaylistDAO() {
        return playlistDAO;
    }

    public PlaylistAudioDAO getPlaylistAudioDAO() {
        return playlistAudioDAO;
    }

    public PlayHistoryDAO getPlayHistoryDAO() {
        return playHistoryDAO;
    }

    public PlayerStateDAO getPlayerStateDAO() {
        return playerStateDAO;
    }

    public AlbumAudioDAO getAlbumAudioDAO() {
        return albumAudioDAO;
    }
    
    public ArtistAudioDAO getArtistAudioDAO() {
        return artistAudioDAO;
    }

    public QueueItemDAO getQueueItemDAO() {
        return queueItemDAO;
    }

    // Transaction management
    public void beginTransaction() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            // No nesting: a second call simply keeps auto-commit off, and one commit or rollback
            // ends everything done since the first.
            connection.setAutoCommit(false);
        } else {
            throw new SQLException("Cannot begin transaction: connection is closed");
        }
    }

    /**
     * Commits the current transaction and restores auto-commit mode
     */
    public void commitTransaction() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            try {
                connection.commit();
            } finally {
                // Always restore auto-commit mode
                connection.setAutoCommit(true);
            }
        } else {
            throw new SQLException("Cannot commit transaction: connection is closed");
        }
    }

    /**
     * Rolls back the current transaction and restores auto-commit mode
     */
    public void rollbackTransaction() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            try {
                connection.rollback();
            } finally {
                // Always restore auto-commit mode
                connection.setAutoCommit(true);
            }
        } else {
            // Unlike begin and commit, a closed connection only logs here. Calling this from an
            // error handler therefore does not raise a second exception.
            LOGGER.warning("Cannot rollback transaction: connection is closed");
        }
    }

    /**
     * Clears all data from the database in the correct order to respect foreign key constraints.
     */
    public void clearDatabase() throws SQLException {
        if (connection == null || connection.isClosed()) {
            throw new SQLException("Cannot clear database: connection is closed");
        }

        // Save current auto-commit state
        boolean originalAutoCommit = connection.getAutoCommit();
        
        try {
            // Start a transaction to ensure atomicity
            connection.setAutoCommit(false);
            
            try (Statement stmt = connection.createStatement()) {
                // Disable foreign key constraints temporarily
                stmt.execute("PRAGMA foreign_keys = OFF");
                
                // Clear tables in order of dependency (child tables first)
                stmt.execute("DELETE FROM playlist_audio");
                stmt.execute("DELETE FROM album_audio");
                stmt.execute("DELETE FROM artist_audio");
                stmt.execute("DELETE FROM play_history");
                stmt.execute("DELETE FROM player_state");
                // Unlike DatabaseHelper.clearAllData(), this also empties queue_item, and it
                // reseeds no default artist, album or player_state rows.
                stmt.execute("DELETE FROM queue_item");
                stmt.execute("DELETE FROM audio");
                stmt.execute("DELETE FROM playlist");
                
                stmt.execute("DELETE FROM album");
                stmt.execute("DELETE FROM artist");
                
                stmt.execute("DELETE FROM cover_image");
                
                // Re-enable foreign key constraints
                stmt.execute("PRAGMA foreign_keys = ON");

                // Reset sqlite_sequence for tables with AUTOINCREMENT
                stmt.execute("DELETE FROM sqlite_sequence");
            }
            
            // Commit the transaction
            connection.commit();
            
            LOGGER.info("Database cleared successfully");
            
        } catch (SQLException e) {
            // Rollback on error
            try {
                // A rollback failure is logged instead of thrown, so the caller still receives the
                // original exception.
                connection.rollback();
            } catch (SQLException rollbackEx) {
                LOGGER.warning("Failed to rollback during clearDatabase: " + rollbackEx.getMessage());
            }
            throw e;
        } finally {
            // Restore original auto-commit state
            try {
                // Errors here are logged, not thrown, so they cannot replace an exception already
                // propagating from the try block.
                connection.setAutoCommit(originalAutoCommit);
            } catch (SQLException e) {
                LOGGER.warning("Failed to restore auto-commit mode: " + e.getMessage());
            }
        }
    }

    /**
     * Gets count of audio files in database
     */
    public int getAudioCount() throws SQLException {
        String sql = "SELECT COUNT(*) as count FROM audio";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // COUNT(*) returns one row even for an empty table, so an empty table yields 0 from
            // the query itself; the fallback covers a missing row.
            return rs.next() ? rs.getInt("count") : 0;
        }
    }

    /**
     * Gets count of playlists in database
     */
    public int getPlaylistCount() throws SQLException {
        String sql = "SELECT COUNT(*) as count FROM playlist";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt("count") : 0;
        }
    }

    /**
     * Gets count of artists in database
     */
    public int getArtistCount() throws SQLException {
        String sql = "SELECT COUNT(*) as count FROM artist";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt("count") : 0;
        }
    }

    /**
     * Gets count of albums in database
     */
    public int getAlbumCount() throws SQLException {
        String sql = "SELECT COUNT(*) as count FROM album";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt("count") : 0;
        }
    }

    public Connection getConnection() {
        // Returns the live shared connection; closing it disables every DAO held here.
        return connection;
    }

    /**
     * Closes the database connection
     */
    public void close() {
        try {
            // Only closes: the final fields keep pointing at the closed connection and its DAOs.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                LOGGER.info("DatabaseManager connection closed");
            }
        } catch (SQLException e) {
            LOGGER.warning("Error closing database connection: " + e.getMessage());
        }
    }
    
    /**
     * Checks whether the shared connection can query the database
     */
    public static boolean isDatabaseInitialized() {
        try {
            // Goes through DatabaseHelper's singleton, so the first call may open the connection
            // and create the schema.
            DatabaseHelper helper = DatabaseHelper.getInstance();
            try (Statement stmt = helper.getConnection().createStatement()) {
                // The query succeeds even when sqlite_master has no tables and returns an empty
                // result, so true means the connection can run a query, not that a table exists.
                stmt.executeQuery("SELECT name FROM sqlite_master WHERE type='table' LIMIT 1");
                return true;
            }
        } catch (Exception e) {
            // Catches Exception broadly, so a RuntimeException from a failed helper initialization
            // also yields false.
            return false;
        }
    }
}
