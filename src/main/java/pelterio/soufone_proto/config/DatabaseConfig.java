package pelterio.soufone_proto.config;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Holds configuration settings for the application's database.
 * <p>
 * This class handles the following:
 * <ul>
 *     <li>Storing the application data directory, usually within the user's home folder</li>
 *     <li>Providing the path and connection string for SQLite database</li>
 *     <li>Ensuring that the necessary directories for database storage exist</li>
 * </ul>
 * <p>
 * The database is stored in a hidden directory under the user's home folder: {@code ~/.soufone}.
 */
public class DatabaseConfig {
    /**
     * With user.home "/home/u", getDatabasePath gives "/home/u/.soufone/music_library.db" and
     * getConnectionString prefixes "jdbc:sqlite:".
     */
    private static final String APP_DATA_DIR = System.getProperty("user.home") + "/.soufone";
    private static final String DB_FILE = "music_library.db";
    private static final Logger LOGGER = Logger.getLogger(DatabaseConfig.class.getName());

    static {
        // Ensure the directory exists when the class is loaded
        File appDir = new File(APP_DATA_DIR);
        // This runs once, when the class loads. The thrown exception surfaces as
        // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
        if (!appDir.exists()) {
            // mkdirs also creates missing parents, and returns false when the directory could not
            // be made.
            boolean created = appDir.mkdirs();
            if (!created) {
                LOGGER.severe("Failed to create application directory: " + APP_DATA_DIR);
                throw new RuntimeException("Failed to create application directory: " + APP_DATA_DIR);
            } else {
                LOGGER.config("Created application directory: " + APP_DATA_DIR);
            }
        }
    }

    /**
     * Returns the full path to the SQLite database file.
     *
     * @return The full expanded path of the database file.
     */
    public static String getDatabasePath() {
        return APP_DATA_DIR + File.separator + DB_FILE;
    }

    /**
     * Returns the connection string for the SQLite database.
     *
     * @return The connection string in the format {@code jdbc:sqlite:[DB path]}.
     */
    public static String getConnectionString() {
        return "jdbc:sqlite:" + getDatabasePath();
    }

    /**
     * Returns the {@link File} object representing the database file.
     *
     * @return The database file.
     */
    public static File getDatabaseFile() {
        // A new File is built on each call, so existence is checked at call time.
        return new File(getDatabasePath());
    }

    /**
     * Checks if the database file exists on the system.
     *
     * @return {@code true} if the database file exists, {@code false} otherwise.
     */
    public static boolean databaseFileExists() {
        return getDatabaseFile().exists();
    }

    /**
     * Returns the application data directory path.
     *
     * @return The application data directory path.
     */
    public static String getAppDataDir() {
        return APP_DATA_DIR;
    }

    /**
     * Ensures that the database directory exists by creating it if necessary.
     *
     * @throws IOException If the directory cannot be created.
     */
    public static void ensureDatabaseDirectoryExists() throws IOException {
        File dbFile = getDatabaseFile();
        File parentDir = dbFile.getParentFile();
        // The parent is the app data directory. It is normally created by the static block, so
        // this only matters if the directory was removed after the class loaded.
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create database directory: " + parentDir.getAbsolutePath());
            } else {
                LOGGER.config("Created database directory: " + parentDir.getAbsolutePath());
            }
        }
    }
}
