/*
 * Lazily creates a singleton that wraps DatabaseManager and DatabaseConfig. It checks whether the
 * database file exists and is initialized, creates the database, and reports status text. Creating
 * and recreating the database both rely on the side effect of DatabaseManager.getInstance().
 */
package pelterio.soufone_proto.services;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Logger;

import pelterio.soufone_proto.config.DatabaseConfig;
import pelterio.soufone_proto.database.DatabaseManager;

/**
 * Service for handling database setup
 */
public class DatabaseSetupService {

    private static final Logger LOGGER = Logger.getLogger(DatabaseSetupService.class.getName());
    private static DatabaseSetupService instance;

    private DatabaseSetupService() {  }

    public static synchronized DatabaseSetupService getInstance() {
        if (instance == null) {
            instance = new DatabaseSetupService();
        }
        return instance;
    }


    /**
     * Checks if database is properly initialized
     */
    public boolean isDatabaseInitialized() {
        return DatabaseManager.isDatabaseInitialized();
    }

    /**
     * Checks if database file exists
     */
    public boolean databaseFileExists() {
        return DatabaseConfig.databaseFileExists();
    }

    /**
     * Initializes the database
     */
    public void initializeDatabase() throws SQLException {
        LOGGER.info("Initializing database...");

        // The returned instance is discarded; the call is made only for its setup side effect.
        DatabaseManager.getInstance();
        // Database is now initialized
        LOGGER.info("Database initialized successfully");
    }

    /**
     * Gets current database status
     */
    public String getDatabaseStatus() {
        // The file check runs first, so the initialization check only runs when the file exists.
        if (!DatabaseConfig.databaseFileExists()) {
            return "Database file does not exist";
        }

        if (!DatabaseManager.isDatabaseInitialized()) {
            return "Database file exists but not properly initialized";
        }

        return "Database is properly initialized";
    }

    /**
     * Recreates the database (WARNING: deletes all data)
     */
    public void recreateDatabase() throws SQLException {
        LOGGER.warning("Recreating database - this will delete all data!");

        File dbFile = DatabaseConfig.getDatabaseFile();
        // The manager is closed before the file is deleted, so its connection is released first.
        // If the delete fails, the SQLException is thrown with the manager already closed and no
        // new one created.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        if (dbManager != null) {
            dbManager.close();
        }
        // Delete database file
        if (dbFile.exists()) {
            boolean deleted = dbFile.delete();
            if (!deleted) {
                throw new SQLException("Failed to delete database file");
            }
        }

        // Recreate database
        DatabaseManager.getInstance();
        // Reached only after the file is deleted, or was already absent, and getInstance() has
        // been called again.
        LOGGER.info("Database recreated successfully");
    }

}
