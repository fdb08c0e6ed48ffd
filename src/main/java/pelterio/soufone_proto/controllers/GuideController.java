package pelterio.soufone_proto.controllers;

import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Controller for GuidePage.fxml.
 * Handles the User Guide page layout: header, search, and section content.
 */
public class GuideController {
    /**
     * FXMLLoader sets these public fields by fx:id; this class has no logic of its own.
     */
    public VBox pageLayout;
    public HBox pageHeader;
    public Button SearchButton;
    public VBox userGuideContent;
    public VBox headerSection;
    public ScrollPane contentScrollPane;
}
