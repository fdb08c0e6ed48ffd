package pelterio.soufone_proto.controllers;

import java.util.logging.Logger;

import javafx.fxml.FXML;

/**
 * Page-level controller for the settings page; its sections are loaded
 * via {@code fx:include}.
 */
public class SettingsController {

    private static final Logger LOGGER =
            Logger.getLogger(SettingsController.class.getName());

    @FXML
    public void initialize() {
        // Nothing to wire at page level. This logs at FINE only.
        LOGGER.fine("SettingsController initialised — sections loaded via fx:include.");
    }
}
