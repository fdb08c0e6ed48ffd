/*
 * Builds the SQLite schema for the music library on a JDBC connection supplied by the caller.
 * createSchema runs table creation, then index creation, then default rows; each step executes a
 * list of SQL strings one by one on a fresh Statement. Every statement uses IF NOT EXISTS or
 * INSERT OR IGNORE, so running createSchema against a database that already has the schema leaves
 * existing tables and rows in place. The static schemaExists check needs no instance and lets a
 * caller decide whether to build the schema at all.
 */
package pelterio.soufone_proto.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseSchema {
    /**
     * Every statement runs on this connection, and the class never closes it, so its lifetime
     * stays with the caller.
     */
    private final Connection connection;
    private static final Logger LOGGER = Logger.getLogger(DatabaseSchema.class.getName());
    
    public DatabaseSchema(Connection connection) {
        this.connection = connection;
    }
    
    /**
     * Creates all database tables, indexes, and initial data
     */
    public void createSchema() throws SQLException {
        // The order matters: indexes name columns of the tables created first, and the default
        // rows go into album, artist and player_state, which must already exist.
        try {
            createTables();
            createIndexes();
            createDefaultData();
            LOGGER.info("Database schema created successfully");
        } catch (SQLException e) {
            // The failure is logged with its stack trace and rethrown unchanged, so callers still
            // get the original SQLException; no transaction is opened here, so statements that
            // already ran are not rolled back by this method.
            LOGGER.log(Level.SEVERE, "Error creating database schema", e);
            throw e;
        }
    }
    
    /**
     * Creates eleven tables and two triggers. The triggers delete an album or artist once its last
     * junction row is removed, except the row with id 1: on a new database createDefaultData
     * inserts the 'unknown' album and artist into empty tables, so AUTOINCREMENT gives each of
     * them id 1, and they survive with no tracks.
     */
    private void createTables() throws SQLException {
        // Each trigger follows the junction table it is attached to, since SQLite cannot create a
        // trigger on a table that does not exist yet. Columns with DEFAULT (strftime('%s', 'now'))
        // get the insert time as Unix epoch seconds; audio.time_added has no default and stays
        // NULL unless the caller supplies it. The CHECK (id = 1) on player_state limits that table
        // to a single row.
        List<String> createTables = Arrays.asList(
            // Cover image table
            "CREATE TABLE IF NOT EXISTS cover_image (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    image_data BLOB NOT NULL," +
            "    image_format TEXT NOT NULL," +
            "    width INTEGER NOT NULL," +
            "    height INTEGER NOT NULL," +
            "    file_size INTEGER NOT NULL," +
            "    hash TEXT UNIQUE," +
            "    time_added INTEGER DEFAULT (strftime('%s', 'now'))" +
            ")",
            
            // Album table
            "CREATE TABLE IF NOT EXISTS album (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    name TEXT NOT NULL UNIQUE COLLATE NOCASE," +
            "    id_cover INTEGER," +
            "    description TEXT," +
            "    time_added INTEGER DEFAULT (strftime('%s', 'now'))," +
            "    FOREIGN KEY (id_cover) REFERENCES cover_image(id) ON DELETE SET NULL" +
            ")",
            
            //Artist table
            "CREATE TABLE IF NOT EXISTS artist (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    name TEXT NOT NULL UNIQUE," +
            "    id_cover INTEGER," +
            "    description TEXT," +
            "    time_added INTEGER DEFAULT (strftime('%s', 'now'))," +
            "    FOREIGN KEY (id_cover) REFERENCES cover_image(id) ON DELETE SET NULL" +
            ")",
            
            // Audio table
            "CREATE TABLE IF NOT EXISTS audio (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    name TEXT NOT NULL," +
            "    id_cover INTEGER," +
            "    is_favorite BOOLEAN DEFAULT FALSE," +
            "    duration INTEGER NOT NULL," +
            "    file_format TEXT NOT NULL," +
            "    size INTEGER NOT NULL," +
            "    path TEXT NOT NULL UNIQUE," +
            "    source_directory TEXT NOT NULL," +
            "    time_added INTEGER," +
            "    bitrate INTEGER," +
            "    FOREIGN KEY (id_cover) REFERENCES cover_image(id) ON DELETE SET NULL" +
            ")",
            
            // Playlist table
            "CREATE TABLE IF NOT EXISTS playlist (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    name TEXT NOT NULL," +
            "    id_cover INTEGER," +
            "    description TEXT," +
            "    time_added INTEGER DEFAULT (strftime('%s', 'now'))," +
            "    FOREIGN KEY (id_cover) REFERENCES cover_image(id) ON DELETE SET NULL" +
            ")",
            
            // Playlist-Audio junction table
            "CREATE TABLE IF NOT EXISTS playlist_audio (" +
            "    id_audio INTEGER NOT NULL," +
            "    id_playlist INTEGER NOT NULL," +
            "    track_number INTEGER NOT NULL," +
            "    time_added INTEGER DEFAULT (strftime('%s', 'now'))," +
            "    PRIMARY KEY (id_audio, id_playlist)," +
            "    FOREIGN KEY (id_audio) REFERENCES audio(id) ON DELETE CASCADE," +
            "    FOREIGN KEY (id_playlist) REFERENCES playlist(id) ON DELETE CASCADE" +
            ")",
            
            // Play history table
            "CREATE TABLE IF NOT EXISTS play_history (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    id_audio INTEGER NOT NULL," +
            "    time_played INTEGER DEFAULT (strftime('%s', 'now'))," +
            "    FOREIGN KEY (id_audio) REFERENCES audio(id) ON DELETE CASCADE" +
            ")",
            
            // Player state table
            "CREATE TABLE IF NOT EXISTS player_state (" +
            "    id INTEGER PRIMARY KEY CHECK (id = 1)," +
            "    id_audio INTEGER," +
            "    position REAL DEFAULT 0," +
            "    volume REAL DEFAULT 0.5," +
            "    play_mode INTEGER DEFAULT 0," +
            "    time_saved INTEGER DEFAULT (strftime('%s', 'now'))," +
            "    FOREIGN KEY (id_audio) REFERENCES audio(id) ON DELETE SET NULL" +
            ")",
            
            // Queue item table
            "CREATE TABLE IF NOT EXISTS queue_item (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    id_audio INTEGER NOT NULL," +
            "    position INTEGER NOT NULL," +
            "    FOREIGN KEY (id_audio) REFERENCES audio(id) ON DELETE CASCADE" +
            ")",
            
            // Album-Audio junction table
            "CREATE TABLE IF NOT EXISTS album_audio (" +
            "    id_audio INTEGER NOT NULL," +
            "    id_album INTEGER NOT NULL," +
            "    PRIMARY KEY (id_audio, id_album)," +
            "    FOREIGN KEY (id_audio) REFERENCES audio(id) ON DELETE CASCADE," +
            "    FOREIGN KEY (id_album) REFERENCES album(id) ON DELETE CASCADE" +
            ")",

            // Artist-Audio junction table
            "CREATE TABLE IF NOT EXISTS artist_audio (" +
            "    id_audio INTEGER NOT NULL," +
            "    id_artist INTEGER NOT NULL," +
            "    PRIMARY KEY (id_audio, id_artist)," +
            "    FOREIGN KEY (id_audio) REFERENCES audio(id) ON DELETE CASCADE," +
            "    FOREIGN KEY (id_artist) REFERENCES artist(id) ON DELETE CASCADE" +
            ")",

            // Trigger: auto delete orphaned artist
            "CREATE TRIGGER IF NOT EXISTS trg_delete_orphan_artist " +
            "AFTER DELETE ON artist_audio " +
            "BEGIN " +
            "    DELETE FROM artist " +
            "    WHERE id = OLD.id_artist " +
            "      AND id != 1 " +
            "      AND NOT EXISTS (SELECT 1 FROM artist_audio WHERE id_artist = OLD.id_artist); " +
            "END",

            // Trigger: auto-delete orphaned album
            "CREATE TRIGGER IF NOT EXISTS trg_delete_orphan_album " +
            "AFTER DELETE ON album_audio " +
            "BEGIN " +
            "    DELETE FROM album " +
            "    WHERE id = OLD.id_album " +
            "      AND id != 1 " +
            "      AND NOT EXISTS (SELECT 1 FROM album_audio WHERE id_album = OLD.id_album); " +
            "END"
        );
        
        try (Statement stmt = connection.createStatement()) {
            // Enable foreign keys
            stmt.execute("PRAGMA foreign_keys = ON");
            
            // The first failing statement throws out of the loop, and the ones after it are not
            // run.
            for (String sql : createTables) {
                stmt.execute(sql);
            }
            // The logged count is the list size, which includes the two CREATE TRIGGER statements,
            // so it reads 13.
            LOGGER.config("Created " + createTables.size() + " tables");
        }
    }
    
    private void createIndexes() throws SQLException {
        // The UNIQUE index on play_history(id_audio) allows at most one history row per audio, so
        // an insert for an audio already in history hits a constraint conflict, and creating the
        // index fails if duplicates already exist. The NOCASE unique index on album(name) matches
        // the column's own UNIQUE COLLATE NOCASE, so names such as 'Rock' and 'rock' cannot
        // coexist.
        List<String> createIndexes = Arrays.asList(
            // Audio indexes
            "CREATE INDEX IF NOT EXISTS idx_audio_path ON audio(path)",
            "CREATE INDEX IF NOT EXISTS idx_audio_favorite ON audio(is_favorite)",
            "CREATE INDEX IF NOT EXISTS idx_audio_time_added ON audio(time_added)",
            "CREATE INDEX IF NOT EXISTS idx_audio_cover ON audio(id_cover)",
            "CREATE INDEX IF NOT EXISTS idx_audio_source_directory ON audio(source_directory)",
            
            // Playlist indexes
            "CREATE INDEX IF NOT EXISTS idx_playlist_time_added ON playlist(time_added)",
            "CREATE INDEX IF NOT EXISTS idx_playlist_cover ON playlist(id_cover)",
            
            // Play history indexes
            "CREATE INDEX IF NOT EXISTS idx_play_history_time ON play_history(time_played)",
            "CREATE INDEX IF NOT EXISTS idx_play_history_audio ON play_history(id_audio)",
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_play_history_audio_unique ON play_history(id_audio)",
            
            // Cover image indexes
            "CREATE INDEX IF NOT EXISTS idx_cover_image_hash ON cover_image(hash)",
            
            // Album indexes
            "CREATE INDEX IF NOT EXISTS idx_album_cover ON album(id_cover)",
            "CREATE INDEX IF NOT EXISTS idx_album_time_added ON album(time_added)",
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_album_name ON album(name COLLATE NOCASE)",
            "CREATE INDEX IF NOT EXISTS idx_album_audio_album ON album_audio(id_album)",

            // Artist indexes
            "CREATE INDEX IF NOT EXISTS idx_artist_cover ON artist(id_cover)",
            "CREATE INDEX IF NOT EXISTS idx_artist_time_added ON artist(time_added)",
            
            // Playlist audio indexes
            "CREATE INDEX IF NOT EXISTS idx_playlist_audio_playlist ON playlist_audio(id_playlist)",
            "CREATE INDEX IF NOT EXISTS idx_playlist_audio_track ON playlist_audio(track_number)",
            
            // Queue item indexes
            "CREATE INDEX IF NOT EXISTS idx_queue_item_position ON queue_item(position)",
            "CREATE INDEX IF NOT EXISTS idx_queue_item_audio ON queue_item(id_audio)"
        );
        
        // Runs after createTables because every index names a table created there; CREATE INDEX
        // throws on a missing table.
        try (Statement stmt = connection.createStatement()) {
            for (String sql : createIndexes) {
                stmt.execute(sql);
            }
            LOGGER.config("Created " + createIndexes.size() + " indexes");
        }
    }
    
    private void createDefaultData() throws SQLException {
        // The album insert is skipped by WHERE NOT EXISTS, whose comparison uses the column's
        // NOCASE collation, and OR IGNORE also absorbs any unique conflict. The artist insert
        // relies only on OR IGNORE over artist.name, which is UNIQUE but case-sensitive. The
        // player_state insert creates the single id 1 row, whose other columns take their
        // defaults: position 0, volume 0.5, play_mode 0.
        List<String> defaultData = Arrays.asList(
            // Insert default "unknown" album if not exists
            "INSERT OR IGNORE INTO album (name, id_cover, description) " +
            "SELECT 'unknown', NULL, 'Default album' " +
            "WHERE NOT EXISTS (SELECT 1 FROM album WHERE name = 'unknown')",
            
            // Insert default "unknown" artist
            "INSERT OR IGNORE INTO artist (name, id_cover, description) VALUES ('unknown', NULL, 'Default artist')",
            
            // Create default player state
            "INSERT OR IGNORE INTO player_state (id) VALUES (1)"
        );
        
        try (Statement stmt = connection.createStatement()) {
            for (String sql : defaultData) {
                stmt.execute(sql);
            }
            LOGGER.config("Added default data to album and artist tables");
        }
    }
    
    /**
     * Checks if database schema exists
     */
    public static boolean schemaExists(Connection connection) throws SQLException {
        // The three names are distinct table names in sqlite_master, so the count reaches at most
        // 3 and the test is true only when audio, playlist and artist all exist. The ResultSet is
        // closed along with the Statement.
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(
                "SELECT COUNT(*) as count FROM sqlite_master WHERE type='table' AND name IN ('audio', 'playlist', 'artist')"
            );
            // COUNT(*) without GROUP BY yields one row even when nothing matches, in which case
            // the count is 0.
            if (rs.next()) {
                return rs.getInt("count") >= 3; // Check for at least 3 core tables
            }
            return false;
        }
    }
}
