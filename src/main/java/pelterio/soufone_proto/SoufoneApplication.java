package pelterio.soufone_proto;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import pelterio.soufone_proto.config.ThemeConfig;
import pelterio.soufone_proto.controllers.MainLayoutController;
import pelterio.soufone_proto.controllers.SongController;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.PlayerStateDAO;
import pelterio.soufone_proto.database.dao.QueueItemDAO;
import pelterio.soufone_proto.services.DatabaseSetupService;
import pelterio.soufone_proto.services.QueueService;

/**
 * Main JavaFX {@link Application} class for the Soufone music player.
 * <p>
 * Responsible for:
 * <ul>
 *   <li>Initializing the database and required services</li>
 *   <li>Restoring queue and player state from persistent storage</li>
 *   <li>Loading the main UI layout (FXML)</li>
 *   <li>Applying the theming system and configuring the window</li>
 *   <li>Populating the initial song library view</li>
 * </ul>
 */
public class SoufoneApplication extends Application {
    private static final Logger LOGGER = Logger.getLogger(SoufoneApplication.class.getName());

    private DatabaseSetupService databaseSetupService;

    /**
     * JavaFX life-cycle hook called before {@link #start(Stage)}.
     * <p>
     * Acquires the {@link DatabaseSetupService}, logs start-up, and silences
     * noisy third-party loggers.
     */
    @Override
    public void init() {
        // Initialize required services
        databaseSetupService = DatabaseSetupService.getInstance();

        // Configure logging
        LOGGER.info("Application initialization started");
        // Quick suppression of common logs
        Logger.getLogger("org.jaudiotagger").setLevel(Level.SEVERE);
        // Raising these two loggers to SEVERE drops their warning and info records, so only severe
        // ones reach the console.
        Logger.getLogger("javafx.scene.CssStyleHelper").setLevel(Level.SEVERE);
    }

    /**
     * Primary application entry-point.
     * <p>
     * Performs the following steps:
     * <ol>
     *   <li>Ensure the SQLite database is initialized.</li>
     *   <li>Restore queue/player state via {@link QueueService}.</li>
     *   <li>Instantiate the FXML {@code MainLayout}.</li>
     *   <li>Apply CSS theming and show the primary {@link Stage}.</li>
     *   <li>Populate the initial song table view.</li>
     * </ol>
     *
     * @param primaryStage stage supplied by the JavaFX runtime
     * @throws IOException  if the FXML cannot be loaded
     * @throws SQLException if database bootstrapping fails
     */
    @Override
    public void start(Stage primaryStage) throws IOException, SQLException {
        LOGGER.info("Starting application...");

        // Ensure database is initialized
        if (!handleDatabaseInitialization()) {
            Platform.exit();
            return;
        }

        // DAOs are fetched only after the database setup above has succeeded.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        AudioDAO audioDAO = dbHelper.getAudioDAO();
        QueueItemDAO queueItemDAO = dbHelper.getQueueItemDAO();
        PlayerStateDAO playerStateDAO = dbHelper.getPlayerStateDAO();

        // Initialize the queue-service and restore state
        QueueService queueService = QueueService.getInstance();
        // The queue service gets its DAOs before restore runs, and both happen before the FXML is
        // loaded.
        queueService.init(queueItemDAO, playerStateDAO, audioDAO);
        queueService.restore();

        // Initialize and set up the main UI
        FXMLLoader fxmlLoader = new FXMLLoader(
                SoufoneApplication.class.getResource("/pelterio/soufone_proto/MainLayout.fxml")
        );

        // Supply dependencies to controller
        fxmlLoader.setControllerFactory(param -> {
            // Only MainLayoutController is built with the AudioDAO. Every other controller named
            // in the FXML needs an accessible no-argument constructor.
            if (param == MainLayoutController.class) {
                return new MainLayoutController(audioDAO);
            }
            try {
                return param.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // The factory callback cannot throw checked exceptions, so reflection errors are
                // wrapped and abort fxmlLoader.load().
                throw new RuntimeException(e);
            }
        });

        Parent root = fxmlLoader.load();
        // Initial window content size is 1200 by 800.
        Scene scene = new Scene(root, 1200, 800);

        ThemeConfig themeConfig = ThemeConfig.getInstance();
        // The theme is applied before show, so the first frame is already styled.
        themeConfig.applyTheme(scene);  // Apply theme to the scene

        primaryStage.setTitle("Soufone Prototype");
        primaryStage.setScene(scene);
        primaryStage.show();

        LOGGER.info("Main UI loaded successfully");

        // Load initial songs into base list view
        loadInitialSongs(fxmlLoader.getController());
    }

    /**
     * Ensures the SQLite database exists and is initialized.
     *
     * @return {@code true} on success, otherwise {@code false}
     */
    private boolean handleDatabaseInitialization() {
        try {
            // Only SQLException is turned into false. Any other exception from setup propagates
            // out of start.
            if (!databaseSetupService.isDatabaseInitialized()) {
                LOGGER.info("Database not initialized, initializing now...");
                databaseSetupService.initializeDatabase();
            } else {
                LOGGER.info("Database already initialized");
            }
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize database", e);
            return false;
        }
    }

    /**
     * Delegates initial table population to {@link SongController#initialize()}
     * when the given controller is a {@link SongController}.
     *
     * @param controller the controller from the FXML loader
     */
    private void loadInitialSongs(Object controller) {
        // Any other controller type is ignored, and no songs are loaded in that case.
        if (controller instanceof SongController songController) {
            songController.initialize();
        }
    }

    /**
     * JavaFX lifecycle hook called when the application is shut down.
     * <p>
     * Currently, just logs an info message.
     */
    @Override
    public void stop() {
        LOGGER.info("Application shutting down");
    }
}
