package pelterio.soufone_proto.controllers;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import pelterio.soufone_proto.config.ThemeConfig;

/**
 * Handles the "Appearance" settings section.
 * <p>
 * Responsibilities:
 *   - Populate {@link #defaultThemesList} with all available CSS theme files
 *     reported by {@link ThemeConfig}.
 *   - Select the currently active theme on open.
 *   - Apply the selected theme immediately to the scene that contains this
 *     component, and persist the choice to {@link ThemeConfig}.
 * <p>
 * The "Default" button is wired in code.
 */
public class AppearanceSectionController {

    /** The canonical default theme shipped with the application. */
    private static final String DEFAULT_THEME = "Dark-Abyss.css";

    // =========================================================================
    // FXML-injected components
    // =========================================================================

    @FXML private ComboBox<String> defaultThemesList;
    @FXML private Button           AppearanceDefaultButton;

    // =========================================================================
    // Fields
    // =========================================================================

    private ThemeConfig themeConfig;

    // =========================================================================
    // Initialisation
    // =========================================================================

    @FXML
    public void initialize() {
        themeConfig = ThemeConfig.getInstance();
        setupThemesSection();
    }

    // =========================================================================
    // Themes section setup
    // =========================================================================

    private void setupThemesSection() {
        // ── Discover available themes ──
        List<String> themes = themeConfig.getAvailableThemes();
        defaultThemesList.getItems().setAll(themes);

        // ── Pre-select the currently active theme ──
        String current = themeConfig.getCurrentTheme();
        // The pre-selection happens before the listener is attached, so opening the section
        // neither saves nor re-applies the theme.
        if (current != null && themes.contains(current)) {
            defaultThemesList.getSelectionModel().select(current);
        } else if (!themes.isEmpty()) {
            // Fall back to the first available theme if the saved one is missing
            defaultThemesList.getSelectionModel().selectFirst();
        }

        // ── Apply theme immediately whenever the selection changes ──
        defaultThemesList.getSelectionModel().selectedItemProperty()
                .addListener((_, _, newTheme) -> {
                    if (newTheme != null) {
                        applyTheme(newTheme);
                    }
                });

        // ── "Default" button → restore DEFAULT_THEME ──
        AppearanceDefaultButton.setOnAction(_ -> {
            // DEFAULT_THEME if it is available, otherwise the first theme, otherwise nothing.
            String target = themes.contains(DEFAULT_THEME) ? DEFAULT_THEME
                    : themes.isEmpty() ? null
                    : themes.getFirst();
            if (target != null) {
                // If the target is already selected, no change event fires and the theme is not
                // re-applied.
                defaultThemesList.getSelectionModel().select(target);
                // The listener above will fire and call applyTheme(target)
            }
        });
    }

    // =========================================================================
    // Apply & save
    // =========================================================================

    /**
     * Persists {@code themeFileName} to {@link ThemeConfig}, then applies it
     * to the scene that owns this component.
     */
    private void applyTheme(String themeFileName) {
        // The current theme is set and saved before the scene call, which is given no file name.
        themeConfig.setCurrentTheme(themeFileName);
        themeConfig.saveProperties();
        // Apply to the currently active scene immediately
        Scene scene = defaultThemesList.getScene();
        // The scene is null while the section is not attached; the choice is still saved.
        if (scene != null) {
            themeConfig.applyTheme(scene);
        }
    }
}
