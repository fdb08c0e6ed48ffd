package pelterio.soufone_proto.controllers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Slider;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontUtils;
import pelterio.soufone_proto.config.ThemeConfig;
import pelterio.soufone_proto.config.ThemeConfig.FontEntry;

/**
 * Handles the "Accessibility" settings section.
 *
 * Responsibilities:
 *   - Populate {@link #fontComboBox} with all available font collections
 *     reported by {@link ThemeConfig}, and show a preview of sample text
 *     rendered in the selected font.
 *   - Wire {@link #applyFontButton}: applies the selected font to the active
 *     scene and persists the selection to {@link ThemeConfig}.
 *   - Wire {@link #resetFontButton}: reverts to the default font
 *     ({@code "Noto Serif CJK"}) and saves it as the selection.
 *   - Manage the font size slider and persist the chosen size.
 */
public class AccessibilitySectionController {

    private static final Logger LOGGER = Logger.getLogger(AccessibilitySectionController.class.getName());

    /** Sample text shown in the preview area — a multi-script proof-of-concept. */
    private static final String PREVIEW_TEXT =
            "When \u9f99 awakes, \u0412\u043e\u043b\u043a\u043e\u043b\u0430\u043a howls, \u039d\u03cd\u03bc\u03c6\u03b5\u03c2 dance, \u8f1d\u304f gleams, "
                    + "\ubd88\uaf43 explodes, and \u0642\u0645\u0631 rises \u2014 1234567890 times!";

    // =========================================================================
    // FXML-injected components
    // =========================================================================

    @FXML private ComboBox<ThemeConfig.FontEntry> fontComboBox;
    @FXML private TextFlow  fontPreviewFlow;
    @FXML private Button    applyFontButton;
    @FXML private Button    resetFontButton;

    // ── Font size ──
    @FXML private Slider fontSizeSlider;
    @FXML private Label  fontSizeValueLabel;
    @FXML private Button applyFontSizeButton;
    @FXML private Button resetFontSizeButton;

    // =========================================================================
    // Fields
    // =========================================================================

    private ThemeConfig themeConfig;

    // ── Font size state ──
    private int currentFontSizePercent = ThemeConfig.FONT_SIZE_DEFAULT;

    // =========================================================================
    // Initialisation
    // =========================================================================

    @FXML
    public void initialize() {
        themeConfig = ThemeConfig.getInstance();
        // Font size is set up first so the slider already holds the saved percent before any
        // preview built from the loaded font list reads it.
        setupFontSizeSection();
        setupFontSection();
    }

    // =========================================================================
    // Font section setup
    // =========================================================================

    private void setupFontSection() {
        // ── ComboBox cells: show each entry's text label ──
        configureFontCellFactory();

        // ── Apply button ──
        applyFontButton.setOnAction(_ -> {
            FontEntry selected = fontComboBox.getSelectionModel().getSelectedItem();
            if (selected != null) {
                applyAndSaveFont(selected.getFolderName());
            }
        });

        // ── Reset → default font (Noto Serif CJK) ──
        resetFontButton.setOnAction(_ -> {
            // The font is applied and saved before the selection moves. Selecting only fires the
            // preview listener; it does not apply anything.
            applyAndSaveFont(ThemeConfig.DEFAULT_FONT_FOLDER);
            // Also update the ComboBox selection to the default entry so the
            // displayed state matches the applied font.
            fontComboBox.getItems().stream()
                    .filter(e -> e.getFolderName().equals(ThemeConfig.DEFAULT_FONT_FOLDER))
                    .findFirst()
                    .ifPresent(e -> fontComboBox.getSelectionModel().select(e));
        });

        // ── Update preview when selection changes ──
        fontComboBox.getSelectionModel().selectedItemProperty().addListener(
                (_, _, newEntry) -> updatePreview(newEntry));

        // ── Load fonts off the FX thread; controls stay disabled until done ──
        setFontControlsDisabled(true);
        // The prompt stays visible until the loader succeeds. On failure the controls stay
        // disabled and this prompt remains.
        fontComboBox.setPromptText("Loading fonts\u2026");
        Thread fontLoader = buildFontLoaderThread();
        fontLoader.start();
    }

    /**
     * Configures both the dropdown list cells and the button cell so every
     * {@link FontEntry} row shows the entry's text label; empty cells are
     * cleared.
     */
    private void configureFontCellFactory() {
        // Cells are reused across rows, so an empty cell must clear both its text and its style.
        fontComboBox.setCellFactory(_ -> new ListCell<>() {
            @Override
            protected void updateItem(FontEntry item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                }
            }
        });

        fontComboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(FontEntry item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                }
            }
        });
    }



    // =========================================================================
    // Async font loading
    // =========================================================================

    /**
     * Builds a daemon Thread that calls {@link ThemeConfig#getAvailableFonts()}
     * off the FX thread, then populates the ComboBox once done and re-enables
     * the font controls.
     *
     * @return a daemon Thread, not yet started
     */
    private Thread buildFontLoaderThread() {
        Task<List<FontEntry>> task = new Task<>() {
            @Override protected List<FontEntry> call() {
                // Runs on the loader thread; no control may be touched here.
                return themeConfig.getAvailableFonts();
            }
        };

        // Runs on the FX thread, so the ComboBox and buttons can be updated directly.
        task.setOnSucceeded(_ -> {
            List<FontEntry> fonts = task.getValue();
            fontComboBox.getItems().setAll(fonts);
            fontComboBox.setPromptText(null);
            setFontControlsDisabled(false);

            // Restore persisted selection once the list is ready
            String savedFolder = themeConfig.getSelectedFontFolder();
            // A null or empty saved folder falls back to the default. If no entry matches, nothing
            // is selected and the preview stays empty.
            String targetFolder = (savedFolder != null && !savedFolder.isEmpty())
                    ? savedFolder : ThemeConfig.DEFAULT_FONT_FOLDER;
            fonts.stream()
                    .filter(e -> e.getFolderName().equals(targetFolder))
                    .findFirst()
                    .ifPresent(e -> {
                        fontComboBox.getSelectionModel().select(e);
                        updatePreview(e);
                    });
        });

        // Only logs. The controls stay disabled and the prompt keeps showing the loading text.
        task.setOnFailed(_ -> LOGGER.warning(
                "Failed to load fonts: " + task.getException().getMessage()));

        Thread t = new Thread(task);
        // Daemon so a slow font scan never keeps the JVM alive at exit.
        t.setDaemon(true);
        return t;
    }

    /** Enables or disables all font-related controls in this section. */
    private void setFontControlsDisabled(boolean disabled) {
        fontComboBox.setDisable(disabled);
        applyFontButton.setDisable(disabled);
        resetFontButton.setDisable(disabled);
    }

    // =========================================================================
    // Font size section setup
    // =========================================================================

    private void setupFontSizeSection() {
        // Slider range: 50–250 = 0.5× to 2.5×.
        fontSizeSlider.setMin(ThemeConfig.FONT_SIZE_MIN);
        fontSizeSlider.setMax(ThemeConfig.FONT_SIZE_MAX);
        fontSizeSlider.setMajorTickUnit(50);
        // A major unit of 50 with 4 minor ticks puts a tick every 10 percent (50 / 5), which
        // matches the block increment.
        fontSizeSlider.setMinorTickCount(4);
        fontSizeSlider.setSnapToTicks(false);
        fontSizeSlider.setShowTickMarks(true);
        fontSizeSlider.setShowTickLabels(true);
        fontSizeSlider.setBlockIncrement(10);

        // Live update: show the % label and immediately refresh the preview.
        fontSizeSlider.valueProperty().addListener((_, _, newVal) -> {
            // intValue truncates, so 149.7 shows "149%" while the apply button rounds it to 150.
            int percent = newVal.intValue();
            fontSizeValueLabel.setText(percent + "%");
            updatePreview(fontComboBox.getSelectionModel().getSelectedItem(), percent);
        });

        // Initialise slider position and label from the current ThemeConfig value.
        int saved = themeConfig.getFontSizePercent();
        // This fires the listener above. The font list is not loaded yet, so the selected entry is
        // null and the preview is only cleared.
        fontSizeSlider.setValue(saved);
        currentFontSizePercent = saved;
        // Set explicitly because setValue fires no change event when the saved value equals the
        // slider's current value.
        fontSizeValueLabel.setText(saved + "%");

        applyFontSizeButton.setOnAction(_ -> {
            // Round to the nearest whole percent before persisting.
            int snapped = (int) Math.round(fontSizeSlider.getValue());
            persistFontSize(snapped);
            LOGGER.info("Font size applied: " + snapped + "%");
        });

        resetFontSizeButton.setOnAction(_ -> {
            // The slider listener updates the label and preview. The persist call saves and
            // applies the size.
            fontSizeSlider.setValue(ThemeConfig.FONT_SIZE_DEFAULT);
            persistFontSize(ThemeConfig.FONT_SIZE_DEFAULT);
        });
    }

    /**
     * Saves the given font-size percent to ThemeConfig, writes the config,
     * and applies the new size to the active scene.
     * Also sets {@link #currentFontSizePercent} and re-populates the font
     * ComboBox.
     */
    private void persistFontSize(int percent) {
        // Saved and written before applying. The scene is null while this view is not attached,
        // and then only the config changes.
        themeConfig.setFontSizePercent(percent);
        themeConfig.saveProperties();
        if (fontPreviewFlow.getScene() != null) {
            themeConfig.applyFontSizeToScene(fontPreviewFlow.getScene(), percent);
        }
        currentFontSizePercent = percent;
        // Unlike the initial load, this reads the font list synchronously on the FX thread.
        refreshFontComboBox();
    }

    /**
     * Convenience overload — uses the current font size from the slider.
     */
    private void updatePreview(FontEntry entry) {
        // The cast truncates the slider value, matching the label.
        updatePreview(entry, (int) fontSizeSlider.getValue());
    }

    /**
     * Rebuilds the TextFlow preview in the entry's font.
     * Delegates rendering of {@link #PREVIEW_TEXT} to {@link ScriptFontUtils#fill},
     * passing the primary font and a map of CJK hints to subset fonts taken
     * from {@code entry.getSubsetFamilies()}.
     *
     * @param entry       selected font entry (may be {@code null})
     * @param sizePercent font size as a percentage of {@link ThemeConfig#BASE_FONT_SIZE_PX}
     */
    private void updatePreview(FontEntry entry, int sizePercent) {
        // Cleared first so a null entry leaves an empty preview rather than stale text.
        fontPreviewFlow.getChildren().clear();
        if (entry == null) return;

        // Floor of 8 px. If BASE_FONT_SIZE_PX were 14, then 50% gives 7 px, which is raised to 8.
        double px = Math.max(8, ThemeConfig.BASE_FONT_SIZE_PX * sizePercent / 100.0);
        Font primaryFont = Font.font(entry.getFont().getFamily(), px);

        // Map each supported CJK hint to the best subset family for this entry.
        // Prefer regular-weight families; fall back to another weight only when
        // no regular family exists for that hint.
        Map<String, Font> hintToFont = new LinkedHashMap<>();

        // Keywords whose presence in a font family name indicates a non-regular weight.
        List<String> boldKeywords = List.of(
                "BOLD", "SEMIBOLD", "LIGHT", "THIN", "BLACK",
                "EXTRABOLD", "HEAVY", "MEDIUM");

        // Collect the first regular-weight family per hint, and the first
        // non-regular one as a fallback while no regular family is known.
        Map<String, String> regularFamilies = new LinkedHashMap<>();
        Map<String, String> boldFallbacks   = new LinkedHashMap<>();

        for (String family : entry.getSubsetFamilies()) {
            String upper = family.toUpperCase();
            // Substring test: "SEMIBOLD" and "EXTRABOLD" already match "BOLD", and any name
            // containing one of these words counts as non-regular.
            boolean isBold = boldKeywords.stream().anyMatch(upper::contains);

            for (String hint : List.of("JP", "KR", "SC", "TC")) {
                // Hints are also substrings of the upper-cased name, so one family can register
                // for several hints.
                if (!upper.contains(hint)) continue;

                if (!isBold) {
                    // Regular file: keep the first regular family for this hint.
                    regularFamilies.putIfAbsent(hint, family);
                } else {
                    // Non-regular file: only keep it if we have no candidate yet.
                    if (!regularFamilies.containsKey(hint) && !boldFallbacks.containsKey(hint)) {
                        // Only the first non-regular family per hint is kept. A later regular
                        // family still wins in the combine step below.
                        boldFallbacks.put(hint, family);
                    }
                }
            }
        }

        // Combine into the final hintToFont map, regular preferred over fallback.
        for (String hint : List.of("JP", "KR", "SC", "TC")) {
            String best = regularFamilies.get(hint);
            if (best == null) best = boldFallbacks.get(hint);
            // Hints with no family at all are left out of the map.
            if (best != null) hintToFont.put(hint, Font.font(best, px));
        }

        ScriptFontUtils.fill(fontPreviewFlow, PREVIEW_TEXT, primaryFont, hintToFont);
    }

    // =========================================================================
    // Apply & save
    // =========================================================================

    private void applyAndSaveFont(String folderName) {
        // Saved before applying. When the preview is not in a scene, only the config changes.
        themeConfig.setSelectedFontFolder(folderName);
        themeConfig.saveProperties();
        // Apply to the scene that currently contains this controller
        if (fontPreviewFlow.getScene() != null) {
            themeConfig.applyFontToScene(fontPreviewFlow.getScene(), folderName);
        }
    }

    // =========================================================================
    // Refresh
    // =========================================================================

    /**
     * Re-populates the ComboBox from the current {@link ThemeConfig} state
     * and re-selects the saved font.
     */
    private void refreshFontComboBox() {
        List<FontEntry> fonts = themeConfig.getAvailableFonts();
        // The list is replaced with a new one. If no folder is saved, nothing matches and no entry
        // is selected.
        fontComboBox.setItems(FXCollections.observableArrayList(fonts));
        String saved = themeConfig.getSelectedFontFolder();
        fonts.stream()
                .filter(e -> e.getFolderName().equals(saved))
                .findFirst()
                .ifPresent(e -> fontComboBox.getSelectionModel().select(e));
    }
}
