package pelterio.soufone_proto;

import javafx.application.Application;

/**
 * Bootstraps and launches the Soufone application.
 * <p>
 * Acts as the main class for the packaged application and delegates to JavaFX's
 * {@code Application.launch} for standard FX bootstrapping.
 */
public class Launcher {

    /**
     * JVM entry point.
     *
     * @param args command-line arguments from the runtime
     */
    static void main(String[] args) {
        // Passing the application class explicitly lets this plain main class start the JavaFX
        // runtime.
        Application.launch(SoufoneApplication.class, args);
    }

}
